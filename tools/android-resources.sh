#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that the dependency plugin copied to
# target/aar (classes onto target/classes, res/ for aapt), then lets Debian's aapt compile
# src/main/res into target/resources.ap_ and generate every R the code imports.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target=$base/target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar-unpacked"

# packages whose R the code imports, beside the manifest's own
app_packages="org.ixvoro.slideshow org.ixvoro.videoeditor org.ixvoro.videoeffect org.ixvoro.mediautils
org.ixvoro.instatextview camera.best.libfacestickercamera camera.best.libkirakriacamera com.weldelix.musiclibrary
com.zenritec.photoeditor.videoeditor com.valvatec.dialog org.norratec.photoselectorforvideo
org.norratec.onlinemusiclibrary org.norratec.ringtone org.aurona.mutimediaselector org.aurona.mutiplevideoselector
org.aurona.mediautils org.ixvoro.mediautils.activity org.aurona.librate com.google.ads.mediation.facebook
org.ixvoro.kirakriarecord.activity"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for p in $app_packages; do packages+=("$p"); done
extra=$(IFS=:; echo "${packages[*]}")

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"

manifest_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=$manifest_package
PROPS
