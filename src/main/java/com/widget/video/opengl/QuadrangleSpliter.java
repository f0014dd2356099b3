/*
 * Subdivides a quadrilateral given by four corner points into a 4×4 grid of cells and emits the
 * grid as a triangle list. split reads the corners from a float buffer, and CreateVertexMatirx_A
 * fills the 5×5 point matrix m_fMat. getVertexs then flattens it into two triangles per cell,
 * rebuilding only after the matrix was refilled. The result goes into one direct little-endian
 * buffer reused across calls, so each split overwrites the data returned by the previous one.
 */
package com.widget.video.opengl;

import android.graphics.PointF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

//四边形左右对称分割算法
public class QuadrangleSpliter {
    /**
     * A side of 4 cells has 5 edge points, hence the matrix is one larger per side.
     */
    static final int MAT_WIDTH = 4;    //4格分割
    PointF[][] m_fMat = new PointF[MAT_WIDTH + 1][MAT_WIDTH + 1];        //定义坐标矩阵m_fMat[y][x](为便于理解,把m_fMat对应为图片像素坐标系)

    //左上坐标lefttop=m_fMat[0][0];	右上坐标righttop=m_fMat[0][4];
    //左下坐标leftdown=m_fMat[4][0];	右下坐标rightdown=m_fMat[4][4];
    //根据坐标可以得到任意点的坐标 如左侧中点leftmid=m_fMat[2][0];	顶点中点topmid=m_fMat[0][2];

    float vertexs[] = new float[MAT_WIDTH * MAT_WIDTH * 12];
    /**
     * Set by each CreateVertexMatirx call and cleared by getVertexs; edits made directly through
     * getMat do not set it, so they are not picked up until the next refill.
     */
    boolean vertextModified;

    public QuadrangleSpliter() {
        for (int y = 0; y <= MAT_WIDTH; y++) {
            for (int x = 0; x <= MAT_WIDTH; x++) {
                m_fMat[y][x] = new PointF();
            }
        }
    }

    public PointF[][] getMat() {
        return this.m_fMat;
    }

    /**
     * Each cell yields the triangles top-left/top-right/bottom-left and
     * top-right/bottom-left/bottom-right at 2 floats per vertex: 12 floats per cell, 192 for the
     * 16 cells. The same array instance is returned every time.
     */
    public float[] getVertexs() {
        if (vertextModified) {
            vertextModified = false;
            int v = 0;
            for (int y = 0; y < MAT_WIDTH; y++) {
                for (int x = 0; x < MAT_WIDTH; x++) {
                    vertexs[v++] = m_fMat[y][x].x;
                    vertexs[v++] = m_fMat[y][x].y;
                    vertexs[v++] = m_fMat[y][x + 1].x;
                    vertexs[v++] = m_fMat[y][x + 1].y;
                    vertexs[v++] = m_fMat[y + 1][x].x;
                    vertexs[v++] = m_fMat[y + 1][x].y;
                    // second triangle starts with the last two vertices of the first
                    vertexs[v] = vertexs[v - 4];
                    vertexs[v + 1] = vertexs[v - 3];
                    vertexs[v + 2] = vertexs[v - 2];
                    vertexs[v + 3] = vertexs[v - 1];
                    v += 4;
                    vertexs[v++] = m_fMat[y + 1][x + 1].x;
                    vertexs[v++] = m_fMat[y + 1][x + 1].y;
                }
            }
        }
        return vertexs;
    }

    ByteBuffer destBuf;

    public ByteBuffer split(ByteBuffer pointBuffer) {
        // The float view starts at the byte buffer's current position and uses its byte order;
        // reading it does not move pointBuffer's own position.
        FloatBuffer floatBuffer = pointBuffer.asFloatBuffer();
        PointF[] pointFS = new PointF[4];
        // Input order is top-right, bottom-right, top-left, bottom-left; the indices remap it to
        // the top-left, top-right, bottom-right, bottom-left order CreateVertexMatirx_A expects.
        pointFS[1] = new PointF(floatBuffer.get(), floatBuffer.get());
        pointFS[2] = new PointF(floatBuffer.get(), floatBuffer.get());
        pointFS[0] = new PointF(floatBuffer.get(), floatBuffer.get());
        pointFS[3] = new PointF(floatBuffer.get(), floatBuffer.get());
        CreateVertexMatirx_A(pointFS);
        float[] vertexs = getVertexs();
        if (destBuf == null) {
            // Allocated once at 192 floats × 4 bytes = 768 bytes; the vertex count is fixed, so
            // the buffer is reused.
            destBuf = ByteBuffer.allocateDirect(vertexs.length * 4);
            destBuf.order(ByteOrder.LITTLE_ENDIAN);
        }
        destBuf.position(0);
        // Writing through the view leaves destBuf at position 0 with its full 768-byte limit.
        destBuf.asFloatBuffer().put(vertexs).position(0);
        return  destBuf;
    }

    //定义4点绘出的图形坐标
    public void CreateVertexMatirx_A(PointF[] pointFS) {//方案1 对边等分
        // Corners are stored by reference, so the PointF objects passed in become part of the
        // matrix. Each edge is cut into quarters. Each interior point is where the segment joining
        // row i's edge points crosses the segment joining column j's edge points. E.g. for the
        // square (0,0),(4,0),(4,4),(0,4) every step is 1, and m_fMat[1][2] is (0,1)–(4,1) crossing
        // (2,0)–(2,4), at (2,1).
        vertextModified = true;
        m_fMat[0][0] = pointFS[0];        //左上坐标
        m_fMat[0][4] = pointFS[1];        //右上坐标
        m_fMat[4][4] = pointFS[2];        //右下坐标
        m_fMat[4][0] = pointFS[3];        //左下坐标
        //X轴上 任意两点m_fMat[0][i],m_fMat[4][i]连线将提供Y轴坐标
        float step_x_offset1 = (pointFS[1].x - pointFS[0].x) / 4;//上边是固定的
        float step_y_offset1 = (pointFS[1].y - pointFS[0].y) / 4;

        float step_x_offset2 = (pointFS[3].x - pointFS[0].x) / 4;//左边是固定的
        float step_y_offset2 = (pointFS[3].y - pointFS[0].y) / 4;

        float step_x_offset3 = (pointFS[2].x - pointFS[3].x) / 4;//下边是固定的
        float step_y_offset3 = (pointFS[2].y - pointFS[3].y) / 4;

        float step_x_offset4 = (pointFS[2].x - pointFS[1].x) / 4;//右边是固定的
        float step_y_offset4 = (pointFS[2].y - pointFS[1].y) / 4;

        int i;
        for (i = 1; i < MAT_WIDTH; i++)            //固定边等分
        {
            //X轴上 任意两点m_fMat[0][i],m_fMat[4][i]连线将提供Y轴坐标
            m_fMat[0][i].x = m_fMat[0][0].x + step_x_offset1 * i;
            m_fMat[0][i].y = m_fMat[0][0].y + step_y_offset1 * i;

            //Y轴上 任意两点(m_fMat[i][0],m_fMat[i][4])连线将提供X轴坐标
            m_fMat[i][0].x = m_fMat[0][0].x + step_x_offset2 * i;
            m_fMat[i][0].y = m_fMat[0][0].y + step_y_offset2 * i;

            m_fMat[4][i].x = m_fMat[4][0].x + step_x_offset3 * i;
            m_fMat[4][i].y = m_fMat[4][0].y + step_y_offset3 * i;

            m_fMat[i][4].x = m_fMat[0][4].x + step_x_offset4 * i;
            m_fMat[i][4].y = m_fMat[0][4].y + step_y_offset4 * i;
        }
        ////////////////////////////////////////////////////////////////////////////////////
        //此方案以 对边对应等分 定义网格点坐标 这种算法保留了图象次序但没有保留对称性
        int j = 0;
        for (i = 1; i < MAT_WIDTH; i++)    //逐个通过(m_fMat[i][j],m_fMat[i][4])(m_fMat[0][j],m_fMat[4][j])的
            for (j = 1; j < MAT_WIDTH; j++)        //此种算法保持对边线动线点位置相同,也就是目标条纹图在预处理后仍然是水平和垂直的只是没有对折
            {
                // If a pair of segments does not cross, null is stored, and getVertexs then throws
                // NullPointerException when it reads that point.
                m_fMat[i][j] = GetFoucsInPolyTx(m_fMat[i][0], m_fMat[i][4],
                        m_fMat[0][j], m_fMat[4][j]);
            }
    }

    //定义4点绘出的图形坐标
    private void CreateVertexMatirx_B(PointF[] pointFS) {

        // Perspective-style subdivision: rows are lines through tom02_42, where the top and bottom
        // edge lines meet, and columns are lines through tom04_24, where the left and right edge
        // lines meet. Midpoints come from cell diagonals, so each step halves a span in projected
        // space rather than in equal lengths.
        vertextModified = true;
        m_fMat[0][0] = pointFS[0];        //左上坐标
        m_fMat[0][4] = pointFS[1];        //右上坐标
        m_fMat[4][4] = pointFS[2];        //右下坐标
        m_fMat[4][0] = pointFS[3];        //左下坐标
        ////////////////////////////////////////////////////////////////////////////////////
        //此方案以 正对边对应等分 定义网格点坐标 这种算法保留了对称性但没有保留图象次序
        PointF tom02_42 = GetFarOutPolyTx(pointFS[0], pointFS[1], pointFS[2], pointFS[3]);
        PointF tom04_24 = GetFarOutPolyTx(pointFS[0], pointFS[3], pointFS[1], pointFS[2]);

        // A null result means the top and bottom lines are parallel, so the left and right edges
        // are cut into equal quarters instead.
        if (tom02_42 == null)                                                                //比梯形
        {
            float step_y_offset_24 = (pointFS[3].y - pointFS[0].y) / 4;
            float step_x_offset_24 = (pointFS[3].x - pointFS[0].x) / 4;

            float step_y_offset_42 = (pointFS[2].y - pointFS[1].y) / 4;
            float step_x_offset_42 = (pointFS[2].x - pointFS[1].x) / 4;
            for (int i = 1; i < MAT_WIDTH; i++)    //逐个通过m_fMat[i][0]=m_fMat[0][0]---leftdown=m_fMat[4][0])m_fMat[i][4]=m_fMat[0][4]---righttop=m_fMat[4][4])的
            {
                m_fMat[i][0].x = m_fMat[0][0].x + step_x_offset_24 * i;
                m_fMat[i][0].y = m_fMat[0][0].y + step_y_offset_24 * i;

                m_fMat[i][4].x = m_fMat[0][4].x + step_x_offset_42 * i;
                m_fMat[i][4].y = m_fMat[0][4].y + step_y_offset_42 * i;
            }
        } else                                                                        //四边形任意
        {
            //两次等分: 先二等分, 再四等分
            for (int i = 1; i != 4; i += i)
            {
                for (int k = 1; k <= i; k++) {
                    int interval = 4 / i;    //TX区间分布点
                    PointF tom2_2 = GetFoucsInPolyTx(m_fMat[interval * (k - 1)][0], m_fMat[interval * k][4],
                            m_fMat[interval * (k - 1)][4], m_fMat[interval * k][0]);

                    // The line from tom02_42 through the cell centre is extended to meet the right
                    // and left edge lines, not just the edge segments.
                    PointF rightPoint = GetFarOutPolyTx(pointFS[1], pointFS[2], tom02_42, tom2_2);
                    PointF leftPoint = GetFarOutPolyTx(pointFS[0], pointFS[3], tom02_42, tom2_2);

                    m_fMat[interval * k - interval / 2][4] = rightPoint;
                    m_fMat[interval * k - interval / 2][0] = leftPoint;
                }
            }
        }
        ////////////////////////////////////////////////////////////////////////////////////
        if (tom02_42 == null)                                                //比梯形
        {
            float step_x_offset1 = (pointFS[1].x - pointFS[0].x) / 4;
            float step_y_offset1 = (pointFS[1].y - pointFS[0].y) / 4;

            float step_x_offset2 = (pointFS[2].x - pointFS[3].x) / 4;
            float step_y_offset2 = (pointFS[2].y - pointFS[3].y) / 4;
            for (int i = 1; i < MAT_WIDTH; i++)    //逐个通过(m_fMat[0][i],m_fMat[4][i])的
            {
                //X轴上
                m_fMat[0][i].x = m_fMat[0][0].x + step_x_offset1 * i;
                m_fMat[0][i].y = m_fMat[0][0].y + step_y_offset1 * i;

                m_fMat[4][i].x = m_fMat[4][0].x + step_x_offset2 * i;
                m_fMat[4][i].y = m_fMat[4][0].y + step_y_offset2 * i;
            }
        } else                                                                    //四边形任意
        {
            //两次等分: 先二等分, 再四等分
            for (int i = 1; i != 4; i += i)
            {
                for (int k = 1; k <= i; k++) {
                    int interval = 4 / i;    //TX区间分布点
                    // Same halving as for rows, using column diagonals between m_fMat[0][...] and
                    // m_fMat[4][...] and placing new points on the top and bottom edge lines via
                    // tom04_24.
                    PointF tom2_2 = GetFoucsInPolyTx(m_fMat[0][interval * (k - 1)], m_fMat[4][interval * k],
                            m_fMat[4][interval * (k - 1)], m_fMat[0][interval * k]);

                    PointF topPoint = GetFarOutPolyTx(pointFS[1], pointFS[0], tom04_24, tom2_2);
                    PointF bottomPoint = GetFarOutPolyTx(pointFS[2], pointFS[3], tom04_24, tom2_2);

                    m_fMat[4][interval * k - interval / 2] = bottomPoint;
                    m_fMat[0][interval * k - interval / 2] = topPoint;
                }
            }
        }
        ////////////////////////////////////////////////////////////////////////////////////

        for (int i = 1; i < 4; i++)            //逐个通过(m_fMat[i][j],m_fMat[i][4])(m_fMat[0][j],m_fMat[4][j])的
        {
            for (int j = 1; j < 4; j++)        //此种算法保持对边线动线点对称,也就是目标条纹图在预处理后是收束的
            {
                PointF tom = GetFoucsInPolyTx(m_fMat[i][0], m_fMat[i][4], m_fMat[0][j], m_fMat[4][j]);        //tom肯定存在,如果为空说明矩阵未初始化
                // A null result leaves whatever point that slot already held.
                if (tom != null) {
                    m_fMat[i][j] = tom;
                }
            }
        }
    }

    //求出线段交点(像素坐标系)
    PointF GetFoucsInPoly(PointF pointF11, PointF pointF12, PointF pointF21, PointF pointF22)
    {
        // Segment one is p11 + t·(A,B) and segment two is p21 + u·(C,D); dp is their 2D cross
        // product, with t = d2/dp and u = d1/dp.
        float slopyA = pointF12.x - pointF11.x;
        float slopyB = pointF12.y - pointF11.y;
        float slopyC = pointF22.x - pointF21.x;
        float slopyD = pointF22.y - pointF21.y;

        float dp = (slopyA * slopyD - slopyC * slopyB);

        if (dp == 0) {
            return null;        //平行或共线,无交点
        }

        boolean positive = dp > 0;
        float dA = pointF11.x - pointF21.x;
        float dB = pointF11.y - pointF21.y;
        float d1 = (slopyA * dB - slopyB * dA);
        // The sign checks keep u and t within their segments: for dp > 0 they accept 0 ≤ d ≤ dp,
        // so touching endpoints count; for dp < 0 they need dp < d < 0, so endpoints are excluded.
        if (d1 < 0 == positive) {
            return null;//交点不在线段内
        }
        float d2 = (slopyC * dB - slopyD * dA);
        if (d2 < 0 == positive) {
            return null;//交点不在线段内
        }
        if (d1 > dp == positive) {
            return null;//交点不在线段内
        }
        if (d2 > dp == positive) {
            return null;//交点不在线段内
        }

        // E.g. (0,1)–(4,1) against (2,0)–(2,4): dp = 16, d1 = 4, d2 = 8, so t = 0.5 and the point
        // is (2,1).
        float t1 = d2 / dp;

        PointF point = new PointF();
        point.x = pointF11.x + t1 * slopyA;    //end1+(tg/dp)*(end2-end1)推导交点(tg/dp)为系详化简的分数
        point.y = pointF11.y + t1 * slopyB;
        return point;
    }

    //求出线段交点(像素坐标系)
    PointF GetFoucsInPolyTx(PointF pointF11, PointF pointF12, PointF pointF21, PointF pointF22)
    {
        return GetFoucsInPoly(pointF11, pointF12, pointF21, pointF22);
    }

    //求出直线交点(像素坐标系),不限于线段内
    PointF GetFarOutPolyTx(PointF pointF11, PointF pointF12, PointF pointF21, PointF pointF22) {
        return GetFarOutPoly(pointF11, pointF12, pointF21, pointF22);
    }

    //求出直线交点(像素坐标系),不限于线段内(求出直线相交远点坐标)
    PointF GetFarOutPoly(PointF pointF11, PointF pointF12, PointF pointF21, PointF pointF22) {
        // Same formula as GetFoucsInPoly without the range checks, so the crossing of the infinite
        // lines is returned even far outside both segments; only parallel or collinear lines give
        // null.
        float slopyA = pointF12.x - pointF11.x;
        float slopyB = pointF12.y - pointF11.y;
        float slopyC = pointF22.x - pointF21.x;
        float slopyD = pointF22.y - pointF21.y;

        float dp = (slopyA * slopyD - slopyC * slopyB);
        if (dp == 0) {
            return null;//平行或共线,无交点
        }

        float dA = pointF11.x - pointF21.x;
        float dB = pointF11.y - pointF21.y;
        float d2 = (slopyC * dB - slopyD * dA);

        PointF point = new PointF();

        float t1 = d2 / dp;
        point.x = pointF11.x + t1 * slopyA;    //end1+(tg/dp)*(end2-end1)推导交点(tg/dp)为系详化简的分数
        point.y = pointF11.y + t1 * slopyB;

        return point;
    }
}
