#!/usr/bin/env bash
# Installs what a new machine lacks for the build: Debian's aapt and framework-res, and every
# Android library (AAR) of the build, fetched by Maven, with its classes.jar written beside it as
# A-V.jar so that Maven resolves G:A:V as an ordinary jar.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
repo="${MAVEN_REPO:-$HOME/.m2/repository}"
while read -r coord; do
  [ -z "$coord" ] && continue
  IFS=: read -r g a v <<<"$coord"
  dir="$repo/${g//.//}/$a/$v"
  if [ ! -f "$dir/$a-$v.aar" ]; then
    mvn -q -B dependency:get -Dartifact="$g:$a:$v:aar" -Dtransitive=false
  fi
  if [ ! -s "$dir/$a-$v.jar" ]; then
    unzip -p "$dir/$a-$v.aar" classes.jar > "$dir/$a-$v.jar"
  fi
done < tools/aars.txt
