package com.sylator.santa.ui;

import javafx.geometry.Pos;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.GlyphFontRegistry;

/**
 * Toast builder used by MainPage. It hands every setting to a ControlsFX Notifications and adds
 * the success and plain-message variants that ControlsFX does not name.
 */
public class JFXNotifications {

    private final Notifications notifications;

    private JFXNotifications() {
        notifications = Notifications.create();
    }

    public static JFXNotifications create() {
        return new JFXNotifications();
    }

    public JFXNotifications title(String title) {
        notifications.title(title);
        return this;
    }

    public JFXNotifications text(String text) {
        notifications.text(text);
        return this;
    }

    public JFXNotifications hideAfter(Duration duration) {
        notifications.hideAfter(duration);
        return this;
    }

    /**
     * The owner is a Window, a Screen or a Node; the toast is placed relative to it.
     */
    public JFXNotifications owner(Object owner) {
        notifications.owner(owner);
        return this;
    }

    public JFXNotifications position(Pos position) {
        notifications.position(position);
        return this;
    }

    public void showError() {
        notifications.showError();
    }

    /**
     * Plain toast with a green tick, since ControlsFX only has a question mark for confirmations.
     */
    public void showSuccess() {
        notifications.graphic(GlyphFontRegistry.font("FontAwesome").create(FontAwesome.Glyph.CHECK_CIRCLE)
                .color(Color.GREEN).size(32));
        notifications.show();
    }

    public void showInfo() {
        notifications.showInformation();
    }

    /**
     * Plain toast without a graphic.
     */
    public void showMessage() {
        notifications.show();
    }
}
