#!/usr/bin/env bash
# Puts the support library's AARs on the class path and makes R with Debian's aapt (see README).
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar-unpacked; rm -rf "$out"; mkdir -p "$out" target/classes target/test-classes target/generated-sources/r
resargs=(); pkgs=()
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$out/$name"
  unzip -qo "$aar" -d "$dir"
  dest=target/classes; case "$name" in androidx.test*) dest=target/test-classes;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S res "${resargs[@]}" \
  -A assets -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$extra" -F target/resources.ap_
