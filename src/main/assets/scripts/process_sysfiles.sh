#!/system/bin/sh
# Copies the audio configuration files the support logs need into the folder $1; $2 names who runs it.
out="$1"
mkdir -p "$out"
for f in /system/etc/audio_policy_configuration.xml /vendor/etc/audio_policy_configuration.xml /system/build.prop /vendor/build.prop; do
  [ -f "$f" ] && cp "$f" "$out/$(echo "$f" | tr / _)"
done
echo "$2" > "$out/processed_by"
