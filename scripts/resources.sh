#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the aars that Maven copied to target/aars, puts their classes on
# the classpath (target/classes), rewrites a copy of their res/ for Debian's aapt v1, and makes with aapt the R classes
# (com.obnomex.epaper.R, com.obnomex.p4plib.R and each aar's) and the resource apk that Robolectric loads.
set -euo pipefail
shopt -s nullglob
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
stamp=$t/resources.stamp

if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" "$base/pom.xml" "$0" "$t/aars" -newer "$stamp" 2>/dev/null | head -1)" ]; then
    exit 0
fi
rm -rf "$t/aar" "$t/aar-res" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aar-res" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

aapt dump resources "$fw" | grep -oE "android:attr/[A-Za-z0-9_]+" | sed 's|android:attr/||' | sort -u > "$t/aar/framework-attrs.txt"

packages=com.obnomex.p4plib
resargs=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
    done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$t/assets/"
    pkg=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages=$packages:$pkg
    [ -d "$dir/res" ] || continue
    res=$t/aar-res/$name
    mkdir -p "$res"
    for folder in "$dir"/res/*; do
        v=$(basename "$folder" | grep -oE -- '-v[0-9]+$' | tr -dc 0-9 || true)
        if [ -z "$v" ] || [ "$v" -le 29 ]; then cp -r "$folder" "$res/"; fi
    done
    # aapt v1 with the API-29 framework: ids, macros, android: attrs, forward @id references, fractions
    find "$res" -name '*.xml' -print0 | xargs -0r perl -0pi -e '
        BEGIN { local $/ = "\n"; open my $f, "<", "'"$t/aar/framework-attrs.txt"'"; %fw = map { chomp; $_ => 1 } <$f>; }
        s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<id name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
        s{(<attr name="android:[^"]+")\s+format="[^"]*"}{$1}g;
        s{<attr format="[^"]*" (name="android:[^"]+")}{<attr $1}g;
        s{\@id/}{\@+id/}g;
        s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item type="dimen" format="fraction" name="$1">$2</item>}g;
        s{<attr name="android:(\w+)"(\s*/>)}{$fw{$1} ? $& : "<attr name=\"android_$1\" format=\"reference|color|dimension|float|integer|boolean|string\"$2"}ge;
        s{\s*<item name="android:(\w+)">[^<]*</item>}{$fw{$1} ? $& : ""}ge;
        s{\s+android:(\w+)="[^"]*"}{$fw{$1} ? $& : ""}ge;
    '
    # macros: inline each where it is used, then drop it
    macros=$(cat /dev/null "$res"/values/*.xml | perl -0ne 'while (/<macro name="([^"]+)">([^<]*)<\/macro>/g) { print "$1\t$2\n" }')
    if [ -n "$macros" ]; then
        printf '%s\n' "$macros" > "$t/aar/macros.txt"
        find "$res" -name '*.xml' -print0 | xargs -0r perl -0pi -e '
            BEGIN { local $/ = "\n"; open my $f, "<", "'"$t/aar/macros.txt"'"; while (<$f>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v; } }
            s{\s*<macro name="[^"]+">[^<]*</macro>}{}g;
            s{\@macro/(\w+)}{$m{$1}}g;
        '
    fi
    resargs+=(-S "$res")
done

cp -r "$base/src/main/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
    -I "$fw" -J "$t/generated-sources/r" --custom-package com.obnomex.epaper --extra-packages "$packages" \
    -A "$t/assets" -F "$t/resources.ap_"
find "$t/generated-sources/r" -name R.java -print0 | xargs -0r perl -0pi -e 's{\s*/\*.*?\*/}{}gs'

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.obnomex.epaper
EOF
touch "$stamp"
