/* No VNC repeater is packaged; this stands in for one. Usage: vnc-repeater PORT (on 127.0.0.1) */
#include <arpa/inet.h>
#include <netdb.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static void relay(int v)
{
	char buf[4096], *port;
	int n = 0, r, s;
	struct addrinfo *ai;
	write(v, "RFB 000.000\n", 12);
	while (n < 250 && (r = read(v, buf + n, 250 - n)) > 0) n += r;
	buf[249] = 0;
	if (n < 250 || !(port = strrchr(buf, ':'))) return;
	*port++ = 0;
	if (getaddrinfo(buf, port, NULL, &ai)) return;
	s = socket(ai->ai_family, SOCK_STREAM, 0);
	if (connect(s, ai->ai_addr, ai->ai_addrlen)) return;
	struct pollfd p[2] = { { v, POLLIN }, { s, POLLIN } };
	while (poll(p, 2, -1) > 0)
		for (int i = 0; i < 2; i++)
			if (p[i].revents) {
				if ((n = read(p[i].fd, buf, sizeof buf)) <= 0) return;
				write(p[1 - i].fd, buf, n);
			}
}

int main(int argc, char **argv)
{
	struct sockaddr_in a = { AF_INET, htons(atoi(argv[1])), { htonl(INADDR_LOOPBACK) } };
	int l = socket(AF_INET, SOCK_STREAM, 0), one = 1, v;
	setsockopt(l, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	if (bind(l, (struct sockaddr *)&a, sizeof a) || listen(l, 8)) return perror("repeater"), 1;
	signal(SIGCHLD, SIG_IGN);
	while ((v = accept(l, NULL, NULL)) >= 0) {
		if (!fork()) {
			close(l);
			relay(v);
			return 0;
		}
		close(v);
	}
	return 1;
}
