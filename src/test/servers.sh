#!/usr/bin/env bash
# Starts the loopback servers that the tests use, runs the command given ("$@"), then stops them.
#   VNC: Xvnc :11 on 127.0.0.1:5911, password secret12 (VncAuth)
#   RDP: Xvfb :21 shared by freerdp-shadow-cli on 127.0.0.1:3390, NLA user tester / secret12
#   VNC repeater: the stand-in of stubs/repeater on 127.0.0.1:5901
set -u
dir=$(mktemp -d)
pids=()
trap 'kill "${pids[@]}" 2>/dev/null; wait 2>/dev/null; rm -rf "$dir"' EXIT
printf 'secret12\n' | vncpasswd -f > "$dir/passwd"
Xvnc :11 -geometry 800x600 -depth 24 -rfbport 5911 -localhost -interface 127.0.0.1 \
	-SecurityTypes VncAuth -PasswordFile "$dir/passwd" -UseBlacklist=0 -nolisten tcp & pids+=($!)
Xvfb :21 -screen 0 1024x768x24 -nolisten tcp & pids+=($!)
winpr-hash -u tester -p secret12 -f sam > "$dir/sam"
until DISPLAY=:11 xsetroot -solid red 2>/dev/null; do sleep 0.1; done
until DISPLAY=:21 xsetroot -solid blue 2>/dev/null; do sleep 0.1; done
HOME=$dir DISPLAY=:21 freerdp-shadow-cli /port:3390 /bind-address:127.0.0.1 /sec:nla \
	/sam-file:"$dir/sam" > "$dir/shadow.log" 2>&1 & pids+=($!)
gcc -O2 -o "$dir/vnc-repeater" stubs/repeater/vnc-repeater.c
"$dir/vnc-repeater" 5901 & pids+=($!)
until ss -ltn | grep -q 127.0.0.1:3390; do sleep 0.1; done
"$@"
