#!/usr/bin/env bash
# Explodes the AARs copied by maven-dependency-plugin, puts their classes on the class path
# (target/classes for main AARs, target/test-classes for test-only AARs), and compiles all
# resources (app + Capacitor + AARs) with aapt into target/resources.ap_ plus R.java files.
# Usage: android-prepare.sh <basedir> <capacitor-src-main> <framework-res.apk>
set -euo pipefail
BASE=$1; CAP=$2; FRAMEWORK=$3
T=$BASE/target
rm -rf "$T/aar" "$T/generated-sources/r" && mkdir -p "$T/aar/main" "$T/aar/test" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

explode() { # $1 = main|test, $2 = class output dir
  for aar in "$T/aar-files/$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/$1/$(basename "$aar" .aar); mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    (cd "$2" && [ -f "$d/classes.jar" ] && jar xf "$d/classes.jar"; for l in "$d"/libs/*.jar; do [ -e "$l" ] && jar xf "$l"; done; true)
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
explode main "$T/classes"
# Test-only AARs (e.g. androidx.test:monitor from Robolectric): those not already in main.
for a in "$T"/aar-files/all/*.aar; do [ -e "$T/aar-files/main/$(basename "$a")" ] || { mkdir -p "$T/aar-files/test"; cp "$a" "$T/aar-files/test/"; }; done
explode test "$T/test-classes"

# aapt (v1, Debian) vs. AGP-built AAR resources:
#  - <id name="x"/> shorthand is aapt2-only -> <item type="id" name="x"/>
#  - androidx.core's ColorStateListItem styleable references android:lStar (API 31), absent from the
#    API-29 framework-res. A local attr named android_lStar yields the same R field name
#    (R.styleable.ColorStateListItem_android_lStar), so androidx.core's bytecode links; nothing sets it.
find "$T/aar/main" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
  -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'

# Resource dirs: app first (highest priority), then Capacitor, then every AAR that has resources.
RES=(-S "$BASE/src/main/res" -S "$CAP/res")
PKGS=(com.getcapacitor.android)
for d in "$T"/aar/main/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  # Every library package gets its own R class (library bytecode refers to <pkg>.R fields).
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
ASSETS=(); [ -d "$CAP/assets" ] && ASSETS+=(-A "$CAP/assets")
[ -d "$BASE/src/main/assets" ] && ASSETS+=(-A "$BASE/src/main/assets")

# foregroundServiceType="microphone" (API 30) is unknown to the API-29 framework-res: aapt gets a
# copy without it; Robolectric reads the manifest itself.
sed 's/android:foregroundServiceType="microphone"//' "$BASE/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${RES[@]}" "${ASSETS[@]}" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=cat.xoriguer.soci
PROPS
