#!/bin/bash
# Build step (run by Maven in generate-sources): unzips the AARs that maven-dependency-plugin copied to
# target/aar (target/aar-test for test-only ones), puts their classes into target/classes (target/test-classes),
# then generates R for the app and for every AAR that has resources (aapt, --extra-packages).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources
exec 9>$T/.aar.lock
flock 9

unpack() { # $1 = folder of .aar files, $2 = classes destination
    local aar d
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        d=${aar%.aar}
        if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
            rm -rf "$d"
            unzip -qo "$aar" -d "$d"
            if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true; fi
            touch "$d/.done"
        fi
    done
}
unpack $T/aar $T/classes
unpack $T/aar-test $T/test-classes

args=(-S src/main/res)
pkgs=()
for d in $T/aar/*/; do
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        args+=(-S "${d%/}/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

tmp=$(mktemp -d $T/r.XXXXXX)
trap 'rm -rf "$tmp"' EXIT
aapt package -f -m --auto-add-overlay -0 wav -0 mp3 -0 ogg \
    -J "$tmp" -M src/main/AndroidManifest.xml "${args[@]}" \
    --extra-packages "$extra" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F "$tmp/resources.ap_"
# Replace the outputs only when they changed, each with an atomic rename (concurrent readers never see half a file).
(cd "$tmp" && find . -name R.java) | while read -r f; do
    mkdir -p "$T/generated-sources/r/$(dirname "$f")"
    cmp -s "$tmp/$f" "$T/generated-sources/r/$f" || mv "$tmp/$f" "$T/generated-sources/r/$f"
done
mv "$tmp/resources.ap_" $T/resources.ap_
