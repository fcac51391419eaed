#!/bin/sh
# Starts the test stand-ins in the background on 127.0.0.1 and waits until they answer:
# fake-xtream (8700 main, 8701 backup, 8702 broken; with --stall-refuse; 8703 stays free as a dead address),
# fake-stalker (8720), fake-api (8787) and fake-hub (8730). Logs and media go to $LORVIZO_STUBS (default /tmp/lorvizo-stubs).
# Usage: stubs/stand-ins.sh [stop]
here=$(dirname "$(readlink -f "$0")")
work=${LORVIZO_STUBS:-/tmp/lorvizo-stubs}
mkdir -p "$work"
for pid in "$work"/*.pid; do [ -f "$pid" ] && kill "$(cat "$pid")" 2>/dev/null; rm -f "$pid"; done
[ "$1" = stop ] && exit 0
start() { # name port args...
    name=$1; port=$2; shift 2
    python3 "$here/$name.py" "$@" >"$work/$name-$port.log" 2>&1 &
    echo $! >"$work/$name-$port.pid"
    i=0; until curl -s -o /dev/null "http://127.0.0.1:$port/"; do
        i=$((i + 1)); [ $i -gt 300 ] && { echo "$name didn't start:"; cat "$work/$name-$port.log"; "$0" stop; exit 1; }
        sleep 1
    done
}
start fake-xtream 8700 --port 8700 --backup-port 8701 --broken-port 8702 --media "$work/media" --stall-refuse
start fake-stalker 8720 --port 8720 --media "$work/media-stalker"
start fake-api 8787 --port 8787 --db "$work/api.db"
start fake-hub 8730 --port 8730
echo "stand-ins up (logs in $work)"
