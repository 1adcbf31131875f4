// Stand-in for the Tapjoy SDK (no registry serves it); a plain stand-in, not the real SDK.
package com.tapjoy;

/**
 * A purchase or reward that a placement's content asks the app for. The content here never asks,
 * so it has no members.
 */
public interface TJActionRequest {
}
