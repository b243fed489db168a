#!/bin/sh
# Unpacks the support-library aars (classes into the class folders) and runs Debian's aapt once,
# which makes R and the resource apk Robolectric reads (see README).
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-x
RES=""
PKGS=""
for kind in main test; do
    [ "$kind" = main ] && out=$T/classes || out=$T/test-classes
    for aar in $T/aar/$kind/*.aar; do
        [ -f "$aar" ] || continue
        # test aars that main already has are unpacked once, as main's
        [ "$kind" = test ] && [ -f "$T/aar/main/$(basename "$aar")" ] && continue
        d=$T/aar-x/$(basename "$aar" .aar)
        rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
        [ -d "$d/res" ] && RES="$RES -S $d/res"
        if [ -s "$d/R.txt" ]; then
            p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
            PKGS="${PKGS:+$PKGS:}$p"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$PKGS" -J $T/generated-sources/r -F $T/resources.ap_
