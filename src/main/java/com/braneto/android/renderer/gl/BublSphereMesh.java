package com.braneto.android.renderer.gl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds interleaved vertices (x, y, z, u, v: five floats each) and short triangle indices for a
 * grid. Theta steps numLat times over 0..2π and phi steps numLon times over 0..π. The grid becomes
 * a unit sphere, or a flat plane when flatten is set.
 */
public class BublSphereMesh {
    protected static final float PI = (float) Math.PI;
    protected static final int RADIUS = 1;

    /**
     * Uniform vertex scaling.
     */
    protected float xScale = 1.0f, yScale = 1.0f;

    /**
     * Uniform UV scaling, for texture offsets.
     */
    protected float uScale = 1.0f, vScale = 1.0f;

    /**
     * Inverted V coordinates.
     */
    protected boolean invert;

    /**
     * If true, converts to an N*M plane instead of a sphere.
     */
    protected boolean flatten;

    protected float[] vertexData;
    protected short[] indices;
    protected int index, vindex;
    protected Map<Position, Short> indexLookup;
    protected int numLat, numLon;

    /**
     * Each cell gives two triangles, which is six indices and at most six new vertices (30
     * floats). Index values are cast to short, so the vertex count must fit in 16 bits.
     */
    public BublSphereMesh(int latitude, int longitude, boolean flatten, boolean invert) {
        this.invert = invert;
        this.flatten = flatten;
        this.numLat = latitude;
        this.numLon = longitude;

        // This scales the flat grid to the unit square. x = theta/numLat * numLat/(2π) =
        // theta/(2π), giving 0..1. y = phi/π, also 0..1.
        if (this.flatten) {
            this.xScale = (float) numLat / PI / 2.0f;
            this.yScale = (float) numLon / PI;
        }

        this.indexLookup = new HashMap<>();
        this.indices = new short[6 * latitude * longitude];
        this.vertexData = new float[30 * latitude * longitude];
        this.index = 0;
        this.vindex = 0;

        createMesh();
        // Shared vertices leave the array partly unused, so it is cut to the written length.
        this.vertexData = Arrays.copyOfRange(this.vertexData, 0, this.vindex);
    }

    public float[] getVertexData() {
        return vertexData;
    }

    public short[] getIndexData() {
        return indices;
    }

    /**
     * Vertices are shared by position only, not by UV. Passing edge always appends a new vertex,
     * so points with the same position but different UVs stay separate.
     */
    protected short getIndex(float px, float py, float pz, float u, float v, boolean edge) {
        Position position = new Position(px, py, pz);
        Short index = indexLookup.get(position);
        if (index == null || edge) {
            index = (short) (vindex / 5);
            vertexData[vindex++] = px;
            vertexData[vindex++] = py;
            vertexData[vindex++] = pz;
            vertexData[vindex++] = u;
            vertexData[vindex++] = v;
            indexLookup.put(position, index);
        }
        return index;
    }

    /**
     * v is flipped before lookup, so inverted and plain meshes never share vertices. On the sphere
     * the winding is reversed.
     */
    protected void addTri(float x1, float y1, float z1, float u1, float v1, float x2, float y2, float z2, float u2, float v2, float x3, float y3, float z3, float u3, float v3, boolean edge) {
        if (this.invert) {
            v1 = 1.0f - v1;
            v2 = 1.0f - v2;
            v3 = 1.0f - v3;
        }
        if (this.flatten) {
            indices[index++] = getIndex(x1, y1, z1, u1, v1, edge);
            indices[index++] = getIndex(x2, y2, z2, u2, v2, edge);
            indices[index++] = getIndex(x3, y3, z3, u3, v3, edge);
        } else {
            // Reverse order for correct CCW triangle order.
            indices[index++] = getIndex(x1, y1, z1, u1, v1, edge);
            indices[index++] = getIndex(x3, y3, z3, u3, v3, edge);
            indices[index++] = getIndex(x2, y2, z2, u2, v2, edge);
        }
    }

    protected float getX(float theta, float phi) {
        float x = (float) (RADIUS * Math.sin(phi) * Math.cos(theta));
        if (this.flatten)
            return theta / (float) numLat;
        return x;
    }

    protected float getY(float theta, float phi) {
        float y = RADIUS * (float) Math.cos(phi);
        if (this.flatten)
            return phi / (float) numLon;
        return y;
    }

    protected float getZ(float theta, float phi) {
        float z = (float) (RADIUS * Math.sin(phi) * Math.sin(theta));
        if (this.flatten)
            return 0;
        return z;
    }

    /**
     * Neighbouring cells compute a shared corner with the same expression, for example
     * (i+1)/numLat*2π and then i/numLat*2π at the next i. The coordinates are therefore
     * bit-identical and merge in getIndex.
     */
    protected void createMesh() {
        for (int i = 0; i < numLat; i++)
            for (int j = 0; j < numLon; j++) {
                float tlTheta = (float) i / (float) numLat * 2f * PI;
                float tlPhi = (float) j / (float) numLon * PI;
                float trPhi = (float) (j + 1) / (float) numLon * PI;
                float blTheta = (float) (i + 1) / (float) numLat * 2f * PI;

                float tlX = getX(tlTheta, tlPhi) * this.xScale, tlY = getY(tlTheta, tlPhi) * this.yScale, tlZ = getZ(tlTheta, tlPhi);
                float tlU = (float) i / (float) numLat, tlV = (float) j / (float) numLon;

                float trX = getX(tlTheta, trPhi) * this.xScale, trY = getY(tlTheta, trPhi) * this.yScale, trZ = getZ(tlTheta, trPhi);
                float trU = tlU, trV = (float) (j + 1) / (float) numLon;

                float brX = getX(blTheta, trPhi) * this.xScale, brY = getY(blTheta, trPhi) * this.yScale, brZ = getZ(blTheta, trPhi);
                float brU = (float) (i + 1) / (float) numLat, brV = trV;

                float blX = getX(blTheta, tlPhi) * this.xScale, blY = getY(blTheta, tlPhi) * this.yScale, blZ = getZ(blTheta, tlPhi);
                float blU = brU, blV = tlV;

                // Border cells hold the theta 0/2π seam (same position, u 0 versus 1) and the
                // poles, where phi 0 or π gives one point. They get their own vertices to keep
                // distinct UVs.
                boolean edge = (i == this.numLat - 1 || i == 0 || j == 0 || j == this.numLon - 1);

                addTri(tlX, tlY, tlZ, tlU, tlV, trX, trY, trZ, trU, trV, blX, blY, blZ, blU, blV, edge);
                addTri(trX, trY, trZ, trU * this.uScale, trV * this.vScale, brX, brY, brZ, brU * this.uScale, brV * this.vScale, blX, blY, blZ, blU * this.uScale, blV * this.vScale, edge);
            }
    }

    /**
     * Compares with exact float ==, so only identically computed coordinates match.
     */
    static protected class Position {
        public float x, y, z;

        public Position(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof Position) {
                Position other = (Position) object;
                return (other.x == this.x && other.y == this.y && other.z == this.z);
            } else {
                return super.equals(object);
            }
        }

        @Override
        public int hashCode() {
            return Float.valueOf(this.x).hashCode()
                    ^ Float.valueOf(this.y).hashCode()
                    ^ Float.valueOf(this.z).hashCode();
        }
    }
}
