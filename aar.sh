# Run by the pom (generate-sources): unpacks every AAR in target/aar, puts its classes into
# target/classes and runs Debian's aapt once over all their resources, writing
# target/resources.ap_ (read by Robolectric) and R.java for com.tallefen.util and each AAR package.
set -e
cd "$(dirname "$0")"
command -v aapt >/dev/null || { echo "aapt not found: run sh install-deps.sh" >&2; exit 1; }
T=target res= pkgs=
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -q "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] || continue
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "${pkgs#:}"
