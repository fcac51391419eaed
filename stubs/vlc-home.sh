#!/bin/sh
# Lays out Debian's libVLC (packages libvlc5, vlc-plugin-base) as the folder that
# LORVIZO_VLC names: lib/libvlc.dylib (the name vlc/Vlc.kt checks for), lib/libvlc.so,
# lib/libvlccore.so and plugins, all links into /usr/lib/<triplet>/. A test stand-in for
# the VLC that the Mac app bundles. Usage: stubs/vlc-home.sh DIR
set -e
dir=${1:?usage: vlc-home.sh DIR}
lib=$(ls /usr/lib/*/libvlc.so.5 2>/dev/null | head -n 1)
[ -n "$lib" ] || { echo "vlc-home.sh: no /usr/lib/<triplet>/libvlc.so.5; install libvlc5 and vlc-plugin-base" >&2; exit 1; }
sys=$(dirname "$lib")
mkdir -p "$dir/lib"
ln -sf "$sys/libvlc.so.5" "$dir/lib/libvlc.so"
ln -sf "$sys/libvlc.so.5" "$dir/lib/libvlc.dylib"
ln -sf "$sys/libvlccore.so.9" "$dir/lib/libvlccore.so"
ln -sfn "$sys/vlc/plugins" "$dir/plugins"
echo "$dir"
