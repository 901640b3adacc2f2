#!/bin/sh
# Prepares the Android parts of the build (called by pom.xml in generate-sources):
# 1. unpacks each AAR that Maven copied to target/aar-files (and target/aar-test-files) and puts
#    its classes on the class path (target/classes, target/test-classes): Maven puts no AAR there;
# 2. builds the resources with Debian's aapt: R for the app, its extra packages and each AAR's
#    package, and the resource apk that Robolectric reads (target/resources.ap_).
# $1: the build directory (target).
set -e
target="$1"
unpack() { # $1: folder of .aar files, $2: where their classes go
    for file in "$1"/*.aar; do
        [ -f "$file" ] || continue
        dir="$target/aar/$(basename "$file" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$file" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # support-v4 is an umbrella: its classes.jar holds nothing
            if [ -f "$jar" ] && unzip -Z1 "$jar" 2>/dev/null | grep -q '\.class$'; then
                unzip -q -o "$jar" '*.class' -d "$2"
            fi
        done
    done
}
mkdir -p "$target/classes" "$target/test-classes"
rm -rf "$target/aar"
unpack "$target/aar-files" "$target/classes"
unpack "$target/aar-test-files" "$target/test-classes"

res=""
packages="com.obsatro.malibu.viewkit:com.obsatro.bandit"
for file in "$target"/aar-files/*.aar; do
    dir="$target/aar/$(basename "$file" .aar)"
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$package" ]; then packages="$packages:$package"; fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res $res \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$packages"
