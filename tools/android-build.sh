#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, links the resources
# with Debian's aapt (R classes + resource apk for Robolectric) and compiles the p7zip JNI stand-in.
set -euo pipefail
target="$1"
fw=/usr/share/android-framework-res/framework-res.apk
x="$target/aar-x"
rm -rf "$x" "$target/generated-sources/r"
mkdir -p "$x" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/native"
res_args=() pkgs=()
unpack() { # aar dest-classes-dir
  local name d
  name=$(basename "$1" .aar); d="$x/$name"
  mkdir -p "$d"; (cd "$d" && unzip -qo "$1")
  [ -f "$d/classes.jar" ] && (cd "$2" && unzip -qo "$d/classes.jar" -x 'META-INF/*')
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$2" && unzip -qo "$j" -x 'META-INF/*'); done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
for a in "$target"/aars/main/*.aar; do [ -f "$a" ] && unpack "$(readlink -f "$a")" "$target/classes"; done
for a in "$target"/aars/all/*.aar; do
  [ -f "$a" ] || continue
  [ -f "$target/aars/main/$(basename "$a")" ] || unpack "$(readlink -f "$a")" "$target/test-classes"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$fw" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" stubs/native/p7zip.c -o "$target/native/libp7zip.so"
