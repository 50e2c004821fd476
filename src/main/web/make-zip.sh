# Packs the Wi-Fi transfer page into the asset web.zip: index.html at the top, the rest in static/.
cd "$(dirname "$0")" && rm -f ../assets/web.zip && zip -q -X -r ../assets/web.zip index.html static
