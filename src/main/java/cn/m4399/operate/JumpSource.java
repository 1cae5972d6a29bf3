package cn.m4399.operate;

/**
 * Where a jump into the game box comes from: the parts joined by "-".
 */
public class JumpSource {
    private final StringBuilder path = new StringBuilder();

    public JumpSource append(String part) {
        if (path.length() > 0) {
            path.append('-');
        }
        path.append(part);
        return this;
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
