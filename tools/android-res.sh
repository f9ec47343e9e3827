#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies has put
# every AAR in target/aar/main/ (compile/runtime) and target/aar/test/ (test scope).
# 1. unzip each AAR; its classes.jar (+ libs/*.jar) -> target/classes or target/test-classes
# 2. aapt: src/main/res + every AAR res/ -> R.java (app + library packages) and resources.ap_
set -euo pipefail
cd "${1:-.}" # <project dir> [<flavour>]
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
OUT=target/android
GEN=target/generated-sources/r

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-res.sh: '$tool' missing (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

unpack_aars() { # <dir with *.aar>
  local aar dir
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    fi
  done
}
extract_classes() { # <aar root> <dest>
  local jar
  mkdir -p "$2"
  for jar in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
    [ -f "$jar" ] || continue
    # keep META-INF (*.kotlin_module, services) but not the jar manifest; exit 11 = excluded name not matched
    unzip -qo "$jar" -d "$2" -x META-INF/MANIFEST.MF > /dev/null 2>&1 || [ $? -eq 11 ]
  done
}
unpack_aars target/aar/main
unpack_aars target/aar/test
extract_classes target/aar/main target/classes
extract_classes target/aar/test target/test-classes

# the flavour's res first (wins), then the app's, then every library that has resources; its
# package gets an R too
res_args=(-S src/main/res)
[ -d "src/${2:-}/res" ] && res_args=(-S "src/$2/res" "${res_args[@]}")
extra_pkgs=()
for aar in target/aar/main/*/; do
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
  res_args+=(-S "${aar}res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && extra_pkgs+=("$pkg")
done
asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)

rm -rf "$GEN" && mkdir -p "$GEN" "$OUT"
extra=$(IFS=:; echo "${extra_pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" -J "$GEN" ${extra:+--extra-packages "$extra"} \
  --output-text-symbols "$OUT" -F "$OUT/resources.ap_"

# aapt writes Manifest.java into every package: drop the library copies, and the app's when a
# checked-in src/main/java/<pkg>/Manifest.java exists (duplicate class); the same for the
# checked-in library R of ag.sportradar.android.sdk
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
app_dir=$(echo "$app_pkg" | tr . /)
find "$GEN" -name Manifest.java ! -path "$GEN/$app_dir/Manifest.java" -delete
[ -f "src/main/java/$app_dir/Manifest.java" ] && rm -f "$GEN/$app_dir/Manifest.java"
for r in $(cd src/main/java && find . -name R.java); do rm -f "$GEN/$r"; done
echo "android-res.sh: R for $app_pkg + ${#extra_pkgs[@]} library packages, $OUT/resources.ap_ $(du -h "$OUT/resources.ap_" | cut -f1)"
