/*
 * Holds one progress record: a profile name, named short values, labels that each carry an
 * optional int argument array, and packed condition ints. A record starts from createSized, which
 * gives small fixed arrays, or createEmpty, which leaves every array null. load then fills the
 * record from a stream and swaps in arrays sized by the counts it reads. checkConditions tests the
 * stored conditions against caller flags, a caller value and GameState.level. The count fields,
 * not the array lengths, bound the loops in both methods.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * 进度记录类。
 * 从数据流中加载档案名称、项目名称与数值、标签及其参数、条件等信息。
 */
public final class ProgressRecord {

    /**
     * 就绪标志
     */
    public boolean ready = false;

    /**
     * 记录名称字符串数组
     */
    public String[] names;

    /**
     * 与名称对应的数值数组
     */
    public short[] values;

    /**
     * 名称数组的实际有效长度
     */
    public int nameCount = 0;

    /**
     * 个人档案名称
     */
    public String profileName = null;

    /**
     * 标签字符串数组
     */
    public String[] labels;

    /**
     * 标签数组的实际有效长度
     */
    public int labelCount = 0;

    /**
     * 标签参数数组，每个标签对应一组参数（参数个数为0时为null）
     */
    public int[][] labelArgs;

    /**
     * 条件数组
     * 每个条件：高8位为类型，次8位为小参数，低16位为阈值
     */
    private int[] conditions;

    /**
     * 条件数组的实际长度
     */
    public int conditionCount = 0;

    static {
        // 项目名称（中文与英文），此处创建后未被使用
        String[] namesCn = {
            "\u5e38\u89c4\u8d5b",  // 常规赛
            "\u7ec3\u4e60",        // 练习
            "\u65f6\u95f4\u6311\u6218", // 时间挑战
            "\u82b1\u5f0f",        // 花式
            "\u624d\u80fd\u8d5b",  // 才能赛
            "\u56de\u653e"         // 回放
        };
        String[] namesEn = {
            "RegularGame", "Practice", "TimeChallenge", "TrickShot", "Talent", "Replay"
        };
        new Vector();
    }

    /**
     * 私有构造方法。
     */
    private ProgressRecord() {
    }

    /**
     * 创建带有预分配数组的记录。
     * 
     * @return 创建的记录
     */
    public static final ProgressRecord createSized() {
        // The arrays hold 6 names and values, 5 labels and 3 conditions, but every count stays 0,
        // so no entry is seen until the counts are set. Each of the 5 labelArgs rows holds one
        // int.
        ProgressRecord record;
        (record = new ProgressRecord()).conditions = new int[3];
        
        // 预分配5组长度为1的标签参数数组
        record.labelArgs = new int[5][1];
       
        record.names = new String[6];
        record.values = new short[6];
        record.labels = new String[5];
        return record;
    }

    /**
     * 创建空记录。
     * 所有数组字段初始为null。
     * 
     * @return 空记录实例
     */
    public static final ProgressRecord createEmpty() {
        return new ProgressRecord();
    }

    /**
     * 重置计数器。
     */
    public final void resetCounters() {
        // Only the counts are cleared and the arrays are kept. Readers bounded by the counts then
        // see an empty record.
        conditionCount = 0;
        labelCount = 0;
        nameCount = 0;
    }

    /**
     * 释放所有占用的资源。
     * 将ready标志设为false，并释放所有内部数组的引用，
     * 便于垃圾回收器回收这些对象的内存。
     */
    public final void releaseArrays() {
        ready = false;

        // 释放所有数组引用
        conditions = null;
        labelArgs = null;
        names = null;
        values = null;
        labels = null;
    }

    /**
     * 检查条件数组中的条件是否满足。
     * 该方法会遍历存储的条件，检查每个条件的类型和对应的参数值是否满足要求。
     * 
     * @param flags 标志位，用于检查某些特定类型的条件
     * @param value 当前的得分或其他数值，用于比较条件阈值
     * @return 如果所有条件都满足，则返回-1；否则返回第一个不满足的条件类型
     */
    public final int checkConditions(int flags, int value) {
        // 遍历所有条件
        for (int i = 0; i < this.conditionCount; i++) {
            // Only the first conditionCount entries are read, so slots past that count are never
            // examined.
            int condition = this.conditions[i];
            // Example: condition 0x07001F40 gives type 7, param2 0 and param1 8000, so it fails
            // whenever value is below 8000. The shift is signed, so a top byte of 0x80 or more
            // gives a negative type, which falls through to default and is ignored.
            int param2 = (condition >> 16) & 255; // 提取第二个参数（8位）
            int param1 = condition & 65535;       // 提取第一个参数（16位）

            // 根据条件类型进行判断
            switch (condition >> 24) {
                case 6: // 若标志位对应标志未被设置，则不满足
                    // Example: param2 3 needs bit 8 set in flags. Java masks the shift count to 5
                    // bits, so param2 values from 32 to 255 wrap back onto bits 0 to 31.
                    if ((flags & (1 << param2)) == 0) {
                        return 6;
                    }
                    break;
                case 7: // 若当前值小于阈值，则不满足
                    if (value < param1) {
                        return 7;
                    }
                    break;
                case 8: // 若当前值大于等于阈值，则不满足
                    if (value >= param1) {
                        return 8;
                    }
                    break;
                case 9: // 若全局等级小于参数，则不满足
                    // Types 9 and 15 compare the level with param2, not param1, so their threshold
                    // lies between 0 and 255.
                    if (GameState.level < param2) {
                        return 9;
                    }
                    break;
                case 15: // 若全局等级大于等于参数，则不满足
                    if (GameState.level >= param2) {
                        return 15;
                    }
                    break;
                default:
                    break;
            }
        }
        // This is also the result when conditionCount is 0.
        return -1; // 所有条件都满足，返回-1
    }

    /**
     * 从二进制数据流中加载记录信息。
     * 依次读取个人档案名称、各项目记录、标签及其参数、条件。
     *
     * @param dis 包含记录信息的输入流
     */
    public final void load(DataInputStream dis) {
        // Any exception, including a negative count, ends the load early. The counts are then
        // reset to zero, so no reader walks arrays left partly filled or unallocated.
        try {
            // 读取个人档案名称
            this.profileName = dis.readUTF();
            
            // "空"或"EMPTY"视为无档案名称
            if (this.profileName.equals("\u7a7a") || this.profileName.equals("EMPTY")) {
                // Either marker string means no profile, so callers only need to test profileName
                // for null.
                this.profileName = null;
            }

            // 读取项目记录（names + values）
            this.nameCount = dis.readInt();
            // These exact-size arrays replace any preallocated ones. A negative count throws here,
            // and the catch below handles it.
            this.names = new String[this.nameCount];
            this.values = new short[this.nameCount];
            
            for (int i = 0; i < this.nameCount; i++) {
                this.names[i] = dis.readUTF();
                this.values[i] = dis.readShort();
            }
            
            // 读取标签（labels + labelArgs）
            this.labelCount = dis.readInt();
            this.labels = new String[this.labelCount];
            // Rows whose argCount is zero or negative stay null, so anyone reading labelArgs[i]
            // must check it for null first.
            this.labelArgs = new int[this.labelCount][];

            for (int i = 0; i < this.labelCount; i++) {
                this.labels[i] = dis.readUTF();
                
                // 读取标签参数
                int argCount = dis.readInt();
                if (argCount > 0) {
                    this.labelArgs[i] = new int[argCount];
                    for (int j = 0; j < argCount; j++) {
                        this.labelArgs[i][j] = dis.readInt();
                    }
                }
            }
            
            // 读取条件
            this.conditionCount = dis.readInt();
            // The stream must follow this order: profile name, then name/short pairs, then labels
            // with their arguments, then conditions. Each string is read as length-prefixed
            // modified UTF-8.
            this.conditions = new int[this.conditionCount];
            for (int i = 0; i < this.conditionCount; i++) {
                this.conditions[i] = dis.readInt();
            }
        } catch (Exception e) {
            // 读取失败时清零计数
            resetCounters();
        }
    }

}
