/*
 * Declares an empty class with no members, constants or behaviour.
 */
package jp.bravavo.rgroup.android.googleplay.share

class ConstManager {
}
