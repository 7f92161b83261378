// Stand-in for Brigadier's Suggestion: one completion text for the token being typed.
package com.mojang.brigadier.suggestion;

/**
 * Holds only the text, where Brigadier's Suggestion also carries the range it replaces and an
 * optional tooltip.
 */
public record Suggestion(String getText) {
}
