/**
 * Holds mutable static settings shared by every class in the package: thirteen boolean switches,
 * two integer levels that both start at 2, and a counter that starts at 0.
 */
final class Flags {
    static boolean firstFlag = true;

    static int firstLevel = 2;

    static int counter = 0;

    static boolean secondFlag = true;


    static boolean thirdFlag = true;

    static boolean fourthFlag = false;

    static boolean fifthFlag = true;

    static int secondLevel = 2;

    static boolean sixthFlag = true;

    static boolean seventhFlag = false;

    static boolean eighthFlag = true;

    static boolean ninthFlag = false;

    static boolean tenthFlag = false;

    static boolean eleventhFlag = false;

    static boolean twelfthFlag = false;

    static boolean thirteenthFlag = true;

}
