/*
 * Holds the four string parts of a plate. The constructor takes them in the order part1,
 * CharacterIndex, part2, CountyIndex, which is not the order the fields are declared in.
 */
package com.rendanix.android.maps.util;

public class Plaque {
    public String CharacterIndex;
    public String CountyIndex;
    public String Part1;
    public String Part2;

    public Plaque(String part1, String CharacterIndex, String part2, String CountyIndex) {
        this.CharacterIndex = CharacterIndex;
        this.CountyIndex = CountyIndex;
        this.Part1 = part1;
        this.Part2 = part2;
    }
}
