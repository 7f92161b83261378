// Stand-in for Brigadier's Suggestions: the completions for the token being typed.
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * Holds only the list, where Brigadier's Suggestions also carries the range of input it replaces.
 */
public record Suggestions(List<Suggestion> getList) {
}
