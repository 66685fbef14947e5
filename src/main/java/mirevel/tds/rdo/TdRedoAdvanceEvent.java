package mirevel.tds.rdo;

/**
 * 两阶段交易冲正/重发事件
 */
public class TdRedoAdvanceEvent extends TdRedoEvent {

    /**
     * Seconds waited before each attempt of the first and of the second phase.
     */
    private int time1 = 10;
    private int time2 = 60;
    /**
     * Number of attempts of the first and of the second phase.
     */
    private int redoNumFirst = 3;
    private int redoNumSecond = 2;

    public int getTime1() {
        return time1;
    }

    public void setTime1(int time1) {
        this.time1 = time1;
    }

    public int getTime2() {
        return time2;
    }

    public void setTime2(int time2) {
        this.time2 = time2;
    }

    public int getRedoNumFirst() {
        return redoNumFirst;
    }

    public void setRedoNumFirst(int redoNumFirst) {
        this.redoNumFirst = redoNumFirst;
    }

    public int getRedoNumSecond() {
        return redoNumSecond;
    }

    public void setRedoNumSecond(int redoNumSecond) {
        this.redoNumSecond = redoNumSecond;
    }

}
