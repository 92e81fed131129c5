#!/usr/bin/env bash
# Build step for the Android parts that Maven has no plugin for (run by exec-maven-plugin in generate-sources):
# unpacks the AARs' classes, links the resources with Debian's aapt into R.java and resources.ap_,
# builds the scanner stand-in (stubs/native) and writes the config Robolectric reads.
set -euo pipefail
out=$1; jhome=$2
base=$(cd "$(dirname "$0")/.." && pwd)
pkg=com.seldevo.handheld.treadreader_handheld
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/native" "$out/aar-x"

res_args=(); extra=()
for aar in "$out"/aars/test/*.aar; do
  name=$(basename "$aar" .aar); dir="$out/aar-x/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  fi
  if [ -f "$out/aars/main/$name.aar" ]; then dest="$out/classes"; else dest="$out/test-classes"; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -d "$dest" -x "META-INF/*" || [ $? -eq 11 ]; }
  done
  if [ "$dest" = "$out/classes" ]; then
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$p" ] && [ -d "$dir/res" ] && extra+=("$p")
  fi
done

assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra_arg=(); [ ${#extra[@]} -gt 0 ] && extra_arg=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  "${assets[@]}" -I "$fw" "${extra_arg[@]}" -J "$out/generated-sources/r" -F "$out/resources.ap_"

for c in "$base"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -O1 -I"$jhome/include" -I"$jhome/include/linux" -o "$out/native/lib$(basename "$c" .c).so" "$c"
done

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
PROPS
