package app.state;

import java.util.List;

public class ViewState {
    public String text;

    public List items;

    public char delimiter = '\u0000';

    public boolean enabled = false;
}
