#!/usr/bin/env bash
# Starts Santa.jar with what JavaFX 21 and JFoenix need on Java 17, from any working directory.
# With STANDIN_PORT set (see stubs/), the ERP, its sign-in, the connectivity check and the update
# feed are reached through the stand-in, whose local CA the JVM trusts.
set -e
dir="$(cd "$(dirname "$0")" && pwd)/target"
opts=(--module-path "$dir/fx" --add-modules javafx.controls,javafx.fxml,javafx.swing,javafx.web,javafx.media
  --add-opens java.base/java.lang.reflect=ALL-UNNAMED
  --add-exports javafx.controls/com.sun.javafx.scene.control.behavior=ALL-UNNAMED
  --add-exports javafx.controls/com.sun.javafx.scene.control=ALL-UNNAMED
  --add-exports javafx.controls/com.sun.javafx.scene.control.inputmap=ALL-UNNAMED
  --add-exports javafx.base/com.sun.javafx.binding=ALL-UNNAMED
  --add-exports javafx.base/com.sun.javafx.event=ALL-UNNAMED
  --add-exports javafx.graphics/com.sun.javafx.stage=ALL-UNNAMED
  --add-exports javafx.graphics/com.sun.javafx.scene=ALL-UNNAMED
  --add-exports javafx.graphics/com.sun.javafx.util=ALL-UNNAMED)
if [ -n "${STANDIN_PORT:-}" ]; then
  state="${STANDIN_DIR:-$(dirname "$dir")/stubs/state}"
  opts+=(-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$STANDIN_PORT" -Dhttps.proxyHost=127.0.0.1
    -Dhttps.proxyPort="$STANDIN_PORT" -Dmail.smtp.host=127.0.0.1 -Dmail.smtp.port="${STANDIN_SMTP_PORT:-2525}"
    -Djavax.net.ssl.trustStore="$state/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit)
fi
cd "$dir"
exec java "${opts[@]}" -jar "$dir/Santa.jar" "$@"
