package menu;

/** appcompat's MenuBuilder as the navigation bar's menu callback (TaggedHandler) receives it. */
public class NavigationMenu {
}
