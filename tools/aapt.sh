#!/usr/bin/env bash
# Compiles src/main/AndroidManifest.xml and src/main/res, with the resources of every library of
# tools/aars.txt, by Debian's aapt: R for the app and each library package into
# target/generated-sources/aapt, and the resource table Robolectric reads into target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
repo="${MAVEN_REPO:-$HOME/.m2/repository}"
out=target/aapt
rm -rf "$out" target/generated-sources/aapt
mkdir -p "$out" target/generated-sources/aapt
res=() pkgs=()
while IFS=: read -r g a v; do
  [ -z "$g" ] && continue
  d="$out/$g.$a"
  mkdir -p "$d"
  unzip -q -o "$repo/${g//.//}/$a/$v/$a-$v.aar" 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done < tools/aars.txt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/aapt -F target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
