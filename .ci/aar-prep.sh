#!/usr/bin/env bash
# Makes the AARs that maven-dependency-plugin copied to target/aars (main) and
# target/test-aars (test only) usable by plain Maven + Robolectric:
#  1. classes.jar (+ libs/*.jar) of each AAR -> target/classes or target/test-classes
#  2. aapt (v1) writes R.java for the app package and, with the same ids, for every AAR
#     package that has resources or whose code uses its own R -> target/generated-sources/r
#  3. aapt packages the manifest + app res + all AAR res -> target/resources.ap_ (Robolectric)
# Usage: aar-prep.sh <project.basedir> <project.build.directory> <framework-res.apk>
set -euo pipefail
base=$1 target=$2 fwres=$3
for t in aapt unzip; do
  if ! command -v "$t" >/dev/null; then
    echo "aar-prep: '$t' not found: apt-get install -y aapt android-framework-res unzip" >&2; exit 1
  fi
done
if [ ! -f "$fwres" ]; then
  echo "aar-prep: $fwres not found: apt-get install -y android-framework-res" >&2; exit 1
fi

pkgs=() res=(-S "$base/src/main/res")
explode() { # $1 = AAR file, $2 = directory that receives its classes
  local dir=${1%.aar} jar pkg
  rm -rf "$dir" && mkdir -p "$dir" "$2"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -n1)" ]; then
    res+=(-S "$dir/res"); pkgs+=("$pkg")
  elif [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -ac "${pkg//.//}/R\\$" >/dev/null; then
    pkgs+=("$pkg")
  fi
}
shopt -s nullglob
for aar in "$target"/aars/*.aar; do explode "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do explode "$aar" "$target/test-classes"; done

assets=(); if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
mkdir -p "$target/generated-sources/r"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$fwres" "${res[@]}" ${assets[@]+"${assets[@]}"} \
  ${extra:+--extra-packages "$extra"} \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
