#!/usr/bin/env bash
# Called by pom.xml in generate-sources. Maven can't use an AAR as it is, so for each AAR listed in
# TARGET/aar/main.list (compile scope) and TARGET/aar/test.list (test scope):
#   its classes.jar is unpacked into TARGET/classes (test: TARGET/test-classes);
#   its res/ is compiled with aapt2 and linked with the app's manifest, res and assets into TARGET/app.ap_,
#   with an R class for the app and for each AAR's package in TARGET/generated-sources/r.
# Robolectric finds app.ap_ through com/android/tools/test_config.properties on the test classpath.
set -euo pipefail
target=$1
app_package=$2
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar
mkdir -p "$work/unpacked" "$work/compiled" "$target/classes" "$target/test-classes/com/android/tools"

packages=()
overlays=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    IFS=: read -r -a aars < <(cat "$work/$scope.list"; echo)
    for aar in "${aars[@]}"; do
        [ -n "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$work/unpacked/$name
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir.tmp"
            (cd "$dir.tmp" && jar xf "$aar")
            if [ -f "$dir.tmp/classes.jar" ]; then
                (cd "$classes" && jar xf "$(realpath "$dir.tmp/classes.jar")")
            fi
            mv "$dir.tmp" "$dir"
        fi
        [ "$scope" = main ] || continue
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            [ -f "$work/compiled/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$work/compiled/$name.zip"
            overlays+=(-R "$work/compiled/$name.zip")
        fi
    done
done

# The app's res goes last so that it overrides the libraries' resources.
rm -f "$work/compiled/app.zip"
aapt2 compile --dir src/main/res -o "$work/compiled/app.zip"
overlays+=(-R "$work/compiled/app.zip")

gen=$target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen"
aapt2 link -o "$target/app.ap_" -I "$framework" --manifest src/main/AndroidManifest.xml -A src/main/assets \
    --java "$gen" --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" "${overlays[@]}"

printf 'android_resource_apk=%s\nandroid_custom_package=%s\n' "$(realpath "$target/app.ap_")" "$app_package" \
    > "$target/test-classes/com/android/tools/test_config.properties"
