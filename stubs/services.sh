#!/bin/bash
# Starts the stand-ins the app talks to, when they do not run yet: the back end's stand-in
# (server/Server.java) on port 8642 and the XMPP server (xmpp/start.sh, as root).
cd "$(dirname "$0")/.."
if ! (echo > /dev/tcp/127.0.0.1/8642) 2>/dev/null; then
    nohup java stubs/server/Server.java 8642 > target/server.log 2>&1 &
    for i in $(seq 1 60); do
        (echo > /dev/tcp/127.0.0.1/8642) 2>/dev/null && break
        sleep 1
    done
fi
SUDO=""
[ "$(id -u)" = 0 ] || SUDO=sudo
$SUDO stubs/xmpp/start.sh
