#!/usr/bin/env bash
# Unpacks the AARs named in $AARS for the compilers, then makes R.java and the resource apk with Debian's aapt.
set -e
out=target
pkgs=
res=
mkdir -p $out/aars $out/classes $out/generated-sources/r
for a in $AARS; do
    d=$out/aars/$(basename "$a" .aar)
    if [ ! -d "$d" ]; then
        unzip -q -o "$a" -d "$d"
        # aapt v1 rejects <id name=.../> in values: rewrite it as an id item
        [ -d "$d/res" ] && grep -rlE '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]+)"[^/]*/>#<item name="\1" type="id"/>#g'
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d $out/classes
    done
    [ -d "$d/res" ] && res="$res -S $d/res"
    pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
rm -f $out/classes/META-INF/MANIFEST.MF
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    --extra-packages "${pkgs#:}" -J $out/generated-sources/r -F $out/resources.ap_
