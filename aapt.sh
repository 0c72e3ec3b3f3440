#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and compiles the app's resources with Debian's aapt,
# which writes the R classes (the app's and each library's) and target/resources.ap_ for Robolectric.
set -euo pipefail
out=$1
cd "$(dirname "$0")"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res_args=()
packages=()
for scope in main test; do
    [ "$scope" = main ] && classes="$out/classes" || classes="$out/test-classes"
    for aar in "$out"/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir="$out/aar/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] || continue
            unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' > /dev/null 2>&1 || [ $? -eq 11 ]
        done
        # androidx.core's attributes clash with support-compat's; only its classes are needed.
        case "$(basename "$aar")" in androidx.core.core-*) continue;; esac
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" -I "$framework" -J "$out/generated-sources/r" --extra-packages "$extra" \
    -F "$out/resources.ap_"
