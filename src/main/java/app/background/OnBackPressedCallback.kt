/*
 * A marker interface with no members; instances differ only by identity.
 */
package app.background

interface OnBackPressedCallback
