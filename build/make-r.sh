#!/bin/sh
# Unpacks the AARs that Maven copied, puts their classes on the class path and makes R with Debian's aapt.
# Usage: make-r.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK
set -e
base=$1; target=$2; framework=$3
aars=$target/aar; classes=$target/classes; testclasses=$aars/test-classes
mkdir -p "$aars" "$classes" "$testclasses" "$target/generated-sources/r"
res=""; pkgs=""
for f in "$target"/aars/*.aar; do
  name=$(basename "$f" .aar); dir=$aars/$name
  if [ ! -d "$dir" ] || [ "$f" -nt "$dir" ]; then
    rm -rf "$dir"; unzip -q -o "$f" -d "$dir"
    # Classes that stand in both the support library and androidx: android.support from the one, androidx from the other.
    case $name in
      androidx.test.*|androidx.tracing.*) out=$testclasses; only="*" ;;
      androidx.*) out=$classes; only="androidx/*" ;;
      com.android.support.*) out=$classes; only="android/support/*" ;;
      *) out=$classes; only="*" ;;
    esac
    if [ -f "$dir/classes.jar" ]; then unzip -qq -o "$dir/classes.jar" "$only" -d "$out" 2>/dev/null || true; rm -rf "$out/META-INF"; fi
    if [ "$name" = androidx.core.core ]; then
      # aapt rejects these second definitions (support-compat defines them alike): make them references.
      perl -0pi -e 's#<attr (?:format="[^"]*" )?name="(fontProviderFetchStrategy|fontProviderFetchTimeout|fontStyle)">.*?</attr>#<attr name="$1"/>#gs' "$dir/res/values/values.xml"
    fi
  fi
  case $name in androidx.test.*|androidx.tracing.*) continue ;; esac
  if [ -d "$dir/res" ]; then
    res="$res -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$pkg"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" $res -A "$base/src/main/assets" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --custom-package com.renlerel.vidifeed --extra-packages "$pkgs"
