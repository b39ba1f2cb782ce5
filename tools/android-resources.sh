#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AAR dependencies
# (classes into target/classes, resources for aapt), generates R with Debian's
# aapt against framework-res, and writes Robolectric's test_config.properties.
set -euo pipefail
base=${1:-.}
cd "$base"
target=target
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
rm -rf "$target/aar-unpacked" "$gen"
mkdir -p "$target/aar-unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
resdirs=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x "META-INF/*" 2>/dev/null || true
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # The support library's resources are older twins of androidx's (same attributes): link
    # androidx's once and generate the support packages' R classes from them.
    case $(basename "$aar") in
      appcompat-v7-*|support-compat-*|support-core-ui-*|support-core-utils-*|support-fragment-*|support-vector-drawable-*|animated-vector-drawable-*) ;;
      *) resdirs+=(-S "$dir/res") ;;
    esac
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
packages+=(com.android.gsl_map_lib)
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resdirs[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$target/resources.ap_
android_custom_package=com.sylerio.plaguemanagement.xarxaficat
PROPS
