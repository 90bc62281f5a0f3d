#!/bin/sh
# Usage: aapt-package.sh <basedir> <builddir> <framework-res.apk>
# 1. unzips each AAR of target/aar-files/main into target/aar/<name>/, merges its classes.jar (+libs/*.jar)
#    into target/classes; AARs of target/aar-files/test are merged into target/test-classes
# 2. compiles app res + every AAR's res with Debian aapt: R.java for the app package and every
#    library package (+ extra ones), and target/resources.ap_ for Robolectric
set -eu
BASE=$1; T=$2; FW=$3
OUT=$T/generated-sources/aapt
mkdir -p "$OUT" "$T/aar" "$T/classes" "$T/test-classes"
for kind in main test; do
  [ -d "$T/aar-files/$kind" ] || continue
  dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
  for f in "$T/aar-files/$kind"/*.aar; do
    n=$(basename "$f" .aar); d=$T/aar/$n
    if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -q -o "$f" -d "$d"
      # aapt 1 knows <item type="id" name="x"/> but not the short <id name="x"/> (savedstate 1.1+, lifecycle 2.3+)
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name=#<item type="id" name=#g' {} +
      fi
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qq -o "$j" -d "$dest" -x "META-INF/MANIFEST.MF" 2>/dev/null || true
      done
      touch "$d/.done"
    fi
  done
done
S_ARGS="-S $BASE/src/main/res"
# aapt 1 has no 'navigation' resource type: graphs live in src/main/navigation and are compiled as xml
NAVS=""
if [ -d "$BASE/src/main/navigation" ]; then
  rm -rf "$T/nav-res"; mkdir -p "$T/nav-res/xml"
  cp "$BASE/src/main/navigation"/*.xml "$T/nav-res/xml/"
  S_ARGS="$S_ARGS -S $T/nav-res"
  NAVS=$(cd "$BASE/src/main/navigation" && ls *.xml | sed 's/\.xml$//')
fi
A_ARGS=""
[ -d "$BASE/src/main/assets" ] && A_ARGS="-A $BASE/src/main/assets"
PKGS=""
for f in "$T/aar-files/main"/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  [ -d "$d/res" ] || continue
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  S_ARGS="$S_ARGS -S $d/res"
  PKGS="${PKGS:+$PKGS:}$p"
done
# packages whose R the app imports although they are not libraries here
PKGS="$PKGS:com.longtailvideo.jwplayer"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FW" \
  $S_ARGS \
  $A_ARGS \
  --extra-packages "$PKGS" \
  -J "$OUT" \
  -F "$T/resources.ap_"
set +x
# add R.navigation.<graph> = R.xml.<graph> to the app's R (and to every R that has xml.<graph>)
if [ -n "$NAVS" ]; then
  CLS="    public static final class navigation {"
  for n in $NAVS; do CLS="$CLS public static final int $n = xml.$n;"; done
  CLS="$CLS }"
  find "$OUT" -name R.java | while read r; do
    # insert before the last closing brace
    sed -i '$ d' "$r"; printf '%s\n}\n' "$CLS" >> "$r"
  done
fi
