/*
 * Four kinds of notification: error, warning, success and information.
 */
package com.sylator.santa.ui;

public enum NotificationType {
     Error,
     Warning,
     Success,
     Information
}
