/*
 * Names the four sides, from top to right.
 */
package com.sylator.santa.ui;

public enum AnimationEnum {
    TOP,
    BOTOM,
    LEFT,
    RIGHT
}
