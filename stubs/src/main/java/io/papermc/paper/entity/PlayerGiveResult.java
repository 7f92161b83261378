// Stand-in for Paper's io.papermc.paper.entity.PlayerGiveResult: the result of Player.give (no caller reads it).
package io.papermc.paper.entity;

public interface PlayerGiveResult {
}
