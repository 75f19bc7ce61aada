#!/usr/bin/env bash
# Builds both programs and runs all their tests (Robolectric) from a clean clone:
# installs Debian's aapt and android-framework-res when missing, then mvn -B test.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq aapt android-framework-res >/dev/null
fi
exec mvn -B test "$@"
