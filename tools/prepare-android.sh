#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar/{main,test}, puts their classes on the class path (target/classes, target/test-classes)
# and runs aapt over src/main/res and the AARs' res to make R.java and target/resources.ap_.
# Usage: tools/prepare-android.sh <framework-res.apk>
set -euo pipefail
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
X=$T/aar/x
R=$T/generated-sources/r

# A changed set of AARs leaves stale classes of old versions: start over.
stamp=$( (ls $T/aar/main $T/aar/test 2>/dev/null || true) | sort | md5sum | cut -d' ' -f1)
if [ "$(cat $T/aar/.stamp 2>/dev/null || true)" != "$stamp" ]; then
  rm -rf "$X" $T/classes $T/test-classes
  mkdir -p "$X" $T/classes $T/test-classes
  for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for aar in $T/aar/$scope/*.aar; do
      [ -e "$aar" ] || continue
      [ $scope = test ] && [ -e "$T/aar/main/$(basename "$aar")" ] && continue
      d=$X/$scope/$(basename "$aar" .aar)
      mkdir -p "$d"
      unzip -q -o "$aar" -d "$d"
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
      done
    done
  done
  echo "$stamp" > $T/aar/.stamp
fi

# aapt: the app's res first, then every AAR's res; R for each AAR package that has resources.
args=(-S src/main/res)
pkgs=()
for d in "$X"/main/*/ "$X"/test/*/; do
  [ -d "$d" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
[ -d src/main/assets ] && args+=(-A src/main/assets)
rm -rf "$R"; mkdir -p "$R"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" -J "$R" -F $T/resources.ap_ \
  "${args[@]}" ${extra:+--extra-packages "$extra"}
