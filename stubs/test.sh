#!/bin/sh
# The whole test run on a fresh Debian machine: installs what is needed, lays out libVLC,
# starts the stand-ins, builds and runs the tests. Usage: stubs/test.sh
set -e
root=$(dirname "$(dirname "$(readlink -f "$0")")")
cd "$root"
need="maven openjdk-17-jdk-headless libvlc5 vlc-plugin-base ffmpeg xvfb xauth curl python3 fonts-dejavu-core"
missing=$(for p in $need; do dpkg -s "$p" >/dev/null 2>&1 || echo "$p"; done)
if [ -n "$missing" ]; then
    SUDO=$( [ "$(id -u)" = 0 ] || echo sudo )
    $SUDO apt-get update -q && $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi
LORVIZO_VLC=$(stubs/vlc-home.sh "$root/.vlc")
export LORVIZO_VLC
# `npx wrangler` (the d1 drives) answered by the stand-in in stubs/d1, with or without node here.
export PATH="$root/stubs/d1/bin:$PATH"
stubs/stand-ins.sh
trap 'stubs/stand-ins.sh stop' EXIT
xvfb-run -a -s "-screen 0 1920x1080x24" mvn -B package
