# Installs the Debian packages that the build calls: aapt, the framework resources aapt links
# against, and unzip.
set -e
[ -f /usr/share/android-framework-res/framework-res.apk ] && command -v aapt >/dev/null && command -v unzip >/dev/null && exit 0
apt-get update
apt-get install -y aapt android-framework-res unzip
