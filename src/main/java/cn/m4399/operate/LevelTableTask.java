/*
 * A BaseDialogStub task that holds a constant table of five integer triples.
 */
package cn.m4399.operate;

import cn.m4399.operate.util.Result;

class LevelTableTask extends BaseDialogStub {

    private static final int[][] SIZE_TABLE = {{160, 16, 16}, {161, 17, 18}, {162, 15, 19}, {163, 19, 18}, {222, 16, 16}};

    @Override
    public Result<Void> performTask(RouteRequest request) {
        throw null;
    }
}
