#!/bin/bash
# Starts the stand-ins the app talks to, each unless it already runs: the chat server's stand-in
# (PHP's built-in server on 127.0.0.1:8080, serving this folder) and Debian's mosquitto on
# 127.0.0.1:1883.
cd "$(dirname "$0")" && mkdir -p data
up() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
up 8080 || nohup php -S 127.0.0.1:8080 -t . > /tmp/chat-stand-in.log 2>&1 &
up 1883 || mosquitto -d
for i in $(seq 50); do up 8080 && up 1883 && exit 0; sleep 0.2; done
echo "stand-ins did not start" >&2; exit 1
