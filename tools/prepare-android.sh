#!/usr/bin/env bash
# Android build step that Maven cannot do itself, run by pom.xml in the initialize phase after the
# AARs are copied into target/aar/:
#  1. puts each AAR's classes.jar (and libs/*.jar) into target/classes, so that javac, kotlinc and
#     surefire find the library classes on the class path;
#  2. runs Debian's aapt on src/main/res and the AARs' res/ folders, writing the R classes to
#     target/generated-sources/r and the compiled resources to target/resources.ap_;
#  3. points Robolectric at those resources through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
aar="$target/aar"
classes="$target/classes"
mkdir -p "$classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

for file in "$aar"/*.aar; do
    dir="${file%.aar}"
    [ -d "$dir" ] || unzip -qo "$file" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" >/dev/null 2>&1 || true
done
# Debian's aapt is older than these libraries: rewrite what it can't read in their resources.
python3 "$base/tools/aar-values-compat.py" "$aar"/*/res

for jar in "$aar"/*/classes.jar "$aar"/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    # Kotlin finds a library's top-level functions (billing-ktx) through its module file.
    [ -f "$jar" ] && unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$classes" >/dev/null 2>&1 || true
done

framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
    echo "prepare-android: aapt and $framework are needed: apt-get install aapt android-framework-res" >&2
    exit 1
}

# Library resources go after the app's own, so the app's values win.
res_args=(-S "$base/src/main/res")
packages=()
for dir in "$aar"/*/; do
    if [ -d "$dir/res" ] && [ -f "$dir/AndroidManifest.xml" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# R classes for the other packages that the app's code imports R from.
packages+=(com.lanlera.share app.billing billing)
extra=$(IFS=:; echo "${packages[*]}")

rm -f "$target/resources.ap_"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" \
    "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

# androidx.core reads ColorStateListItem_android_lStar, whose android:lStar (API 31) aapt-compat dropped;
# it reads the libraries' own lStar at the same place instead.
{ grep -rL ColorStateListItem_android_lStar "$target/generated-sources/r" --include=R.java || true; } | xargs -r sed -i \
    's/^\(\s*public static final int \)ColorStateListItem_lStar\( = [0-9]*;\)$/&\n\1ColorStateListItem_android_lStar\2/'

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lanlera.shareapps
EOF
