#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources: aapt.sh <basedir> <build dir>. Builds R and the compiled resources with Debian aapt.
# Needs: apt-get install aapt android-framework-res
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
app_pkg=evbetra.app.speakerlouder90
gen=$target/generated-sources/aapt

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$gen"
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"

# AAR res/ is written for aapt2; rewrite the few constructs aapt(1) rejects
fix_res() {
  # res-v30+ dirs need framework resources newer than API 29 framework-res.apk: drop them
  find "$1" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
  # <id name="x"/> (values) -> <item type="id" name="x"/>
  # <dimen>30%</dimen> (fraction in a dimen)  -> <item type="dimen" format="fraction">
  # format="..." on a framework attr inside <declare-styleable> ("already been defined")
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
    s{<id\s+name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<dimen\s+name="([^"]*)">\s*([-\d.]+%p?)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
    s{(<attr\b[^>]*>)}{ my $t = $1; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; $t }ge;'
  # forward references to ids declared later (aapt2 resolves them, aapt does not): @id/ -> @+id/
  find "$1" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
}

# unzip the .aar files that maven-dependency-plugin copied to aars/main (compile) and aars/all (+test)
rm -rf "$target/aars/x"
res_args=(-S "$base/src/main/res")   # -S order = precedence (first wins): the app, then libraries
pkgs=()
for f in "$target"/aars/main/*.aar; do
  d=$target/aars/x/$(basename "$f" .aar)
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  if [ -d "$d/res" ]; then fix_res "$d/res"; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then pkgs+=("$pkg"); fi
  fi
  # library classes go where kotlinc, javac and surefire all look: target/classes
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$target/classes"; fi
  done
done

# test-only AARs (androidx.test:monitor etc. from Robolectric): classes only, into target/test-classes
for f in "$target"/aars/all/*.aar; do
  [ -f "$target/aars/main/$(basename "$f")" ] && continue
  d=$target/aars/x/test/$(basename "$f" .aar)
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$target/test-classes"; fi
  done
done

rm -f "$target/classes/META-INF/MANIFEST.MF" "$target/test-classes/META-INF/MANIFEST.MF"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$gen" \
  -F "$target/app-resources.ap_"

# Robolectric reads this from the test class path (what AGP writes for includeAndroidResources)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app-resources.ap_
android_custom_package=$app_pkg
EOF
echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs, R for $app_pkg + ${#pkgs[@]} library packages"
