/*
 * Declares an empty package-private abstract base class with no members.
 */
package com.lanvanex.konect.sdk;

abstract class BaseComponent {
}
