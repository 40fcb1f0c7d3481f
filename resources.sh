#!/usr/bin/env bash
# Called by Maven (generate-sources) with the build folder. Puts the AARs' classes on the class
# paths, compiles the app's resources with theirs into one apk with Debian's aapt, writes R only for
# the library packages (the app keeps its own R.java) and tells Robolectric where the apk is.
set -eu
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
resources=(-S src/main/res)
packages=()

for aar in "$target"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$target/classes"
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # This aapt knows <item type="id" name="..."/> but not the <id name="..."/> tag.
        sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' "$dir"/res/values*/*.xml
        resources+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done

for aar in "$target"/test-aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" classes.jar -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$target/test-classes"
done

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" -I "$framework" \
    -F "$target/resources.ap_" -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -rf "$target/generated-sources/r/uz"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=uz.mirjs.trackmarker
EOF
