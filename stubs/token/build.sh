#!/usr/bin/env bash
# Card stand-in (stubs/token): builds librtpkcs11ecp.so from slot_event.c and Debian's SoftHSM2 into
# the folder given as $1, writes a softhsm2.conf there and initialises a fresh token on it
# (user PIN 12345678, SO PIN 87654321). Called by the pom before the tests.
set -euo pipefail
out=${1:?usage: build.sh OUTPUT_DIR}
here=$(cd "$(dirname "$0")" && pwd)
softhsm=$(dpkg -L libsofthsm2 | grep '/libsofthsm2\.so$' | head -n 1)
rm -rf "$out"
mkdir -p "$out/tokens"
gcc -shared -fPIC -o "$out/librtpkcs11ecp.so" "$here/slot_event.c" \
    -Wl,--no-as-needed "$softhsm" -Wl,-rpath,"$(dirname "$softhsm")"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$out" > "$out/softhsm2.conf"
SOFTHSM2_CONF="$out/softhsm2.conf" softhsm2-util --init-token --free --label card \
    --pin 12345678 --so-pin 87654321 > /dev/null
