#!/usr/bin/env bash
# Runs in generate-sources (after maven-dependency-plugin copied every AAR to target/aar/<groupId>.<artifactId>.aar):
#  - unzips each AAR to target/aar/<groupId>.<artifactId>/;
#  - puts each AAR's classes.jar (and libs/*.jar) into target/classes, so javac and surefire see them;
#  - runs Debian's aapt once over app res + every AAR's res: R.java for the app package and, via
#    --extra-packages, for every AAR package; plus target/resources.ap_ (compiled resources + assets)
#    that Robolectric loads through test_config.properties.
set -euo pipefail
mkdir -p "${1:-target}"
TARGET="$(realpath "${1:-target}")"
AAR_DIR="$TARGET/aar"
R_DIR="$TARGET/generated-sources/r"
CLASSES="$TARGET/classes"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

mkdir -p "$R_DIR" "$CLASSES"
res_args=(-S res)
pkgs=()
for a in "$AAR_DIR"/*.aar; do
  d="${a%.aar}"
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$a")
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$CLASSES" && jar xf "$j"); fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2-only syntax that Debian's aapt (v1) rejects:
    #  <attr format="x" name="android:foo"/> in a declare-styleable -> 'Attribute "android:foo" has already been defined'
    #  <id name="x"/> -> 'Found tag id where item is expected'
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' \
      -e 's/<attr (name="android:[^"]*") format="[^"]*"/<attr \1/g' \
      -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$d/res")
  fi
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
rm -rf "$CLASSES/META-INF/MANIFEST.MF"
extra=$(IFS=:; echo "${pkgs[*]}")
echo "aapt: ${#pkgs[@]} library packages"
aapt package -f -m --auto-add-overlay \
  -M AndroidManifest.xml \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  -A assets \
  -J "$R_DIR" \
  --extra-packages "$extra" \
  -F "$TARGET/resources.ap_"
