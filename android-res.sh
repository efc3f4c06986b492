#!/usr/bin/env bash
# Merged resources (app + every unpacked AAR) -> target/android/resources.ap_ and R.java for every package,
# plus Robolectric's com/android/tools/test_config.properties. Needs Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
OUT=$PWD/target/android
ANDROID_JAR=${ANDROID_JAR:-/usr/share/android-framework-res/framework-res.apk}
res=(-S src/main/res); pkgs=()
rm -rf "$OUT/res" "$OUT/assets"; mkdir -p "$OUT/assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$OUT/assets/"
for d in "$OUT"/libs/*/; do
  [ -d "$d/assets" ] && cp -rn "$d/assets/." "$OUT/assets/"
  [ -d "$d/res" ] || continue
  r=$OUT/res/$(basename "$d"); mkdir -p "$r"; cp -r "$d/res/." "$r/"
  # aapt 1 lacks aapt 2's <id name=".."/> shorthand
  { grep -rl '<id ' "$r" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g'
  # framework-res.apk is API 29: drop references to android: attributes it lacks (android:lStar, API 31)
  { grep -rl 'android:lStar' "$r" || true; } | xargs -r sed -i -E '/<attr name="android:lStar"\s*\/>/d; s/ android:lStar="[^"]*"//g'
  res+=(-S "$r")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
rm -rf "$OUT/gen"; mkdir -p "$OUT/gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" -I "$ANDROID_JAR" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -A "$OUT/assets" -J "$OUT/gen" -F "$OUT/resources.ap_"
# app.tasks.BuildConfig, as Android's build writes it; API_BASE_URL is the build's default server URL
mkdir -p "$OUT/gen/app/tasks"
cat > "$OUT/gen/app/tasks/BuildConfig.java" <<EOF
package app.tasks;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String API_BASE_URL = "${API_BASE_URL:-http://localhost:8080}";
}
EOF
mkdir -p "$OUT/test-config/com/android/tools"
cat > "$OUT/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=app.tasks
EOF
