#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class paths, res/ rewritten for aapt v1),
# then links the app's resources with them: R for the app and each library package, and resources.ap_.
set -euo pipefail
T=target; A=$T/aars
mkdir -p $A $T/classes $T/test-classes $T/generated-sources/r
main=$(tr ':' '\n' < $T/aar-main.txt); all=$(tr ':' '\n' < $T/aar-test.txt)
res=()
for aar in $all; do
  name=$(basename "$aar" .aar); d=$A/$name
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    python3 scripts/aapt1-res.py "$d"
  fi
  if grep -qxF "$aar" <<<"$main"; then out=$T/classes; else out=$T/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi; done
  if grep -qxF "$aar" <<<"$main"; then
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && echo "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1) $d/R.txt"
  fi
done > $T/lib-packages.txt
rm -rf $T/generated-sources/r/*
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -A src/main/assets "${res[@]}" \
  -m -J $T/generated-sources/r -F $T/resources.ap_
R=$T/generated-sources/r/com/velvotor/matrixvpn/R.java
sed -i 's/public static final class/public static class/' $R
while read -r pkg rtxt; do
  [ "$pkg" = com.velvotor.matrixvpn ] && continue
  dir=$T/generated-sources/r/${pkg//.//}; mkdir -p "$dir"
  { echo "package $pkg;"; echo "public final class R {"
    for t in $(awk '{print $2}' "$rtxt" | sort -u); do
      echo "  public static final class $t extends com.velvotor.matrixvpn.R.$t {}"; done
    echo "}"; } > "$dir/R.java"
done < $T/lib-packages.txt
