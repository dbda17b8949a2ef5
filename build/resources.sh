#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class paths (main
# ones into target/classes, test ones into target/aars/test-classes) and links the manifest, res and
# assets of the app, Capacitor and the libraries with Debian's aapt into target/resources.apk, the
# apk that Robolectric loads. The libraries' R classes go to target/generated-sources/r; the app's
# own R is the committed R.java, whose ids res/values/public.xml keeps.
set -euo pipefail
target=$1 capacitor=$2 framework=$3
app=$(cd "$(dirname "$0")/.." && pwd)/src/main
gen=$target/generated-sources/r
resources=(-S "$app/res" -S "$capacitor/res")
packages=com.getcapacitor.android

unpack() {
  for aar in "$target/aars/$1"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar" && rm -rf META-INF); fi
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 takes ids only as <item type="id" name="…"/>.
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
      resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
  done
}

unpack main "$target/classes"
unpack test "$target/aars/test-classes"
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$app/AndroidManifest.xml" -I "$framework" \
  "${resources[@]}" -A "$app/assets" -A "$capacitor/assets" -J "$gen" -F "$target/resources.apk" \
  --extra-packages "$packages"
rm -f "$gen/com/gardedex/app/R.java"
