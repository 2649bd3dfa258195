/*
 * Holds a mutable quaternion, with the vector part in x, y, z and the scalar part in w, and
 * provides the rotation maths for it. Each instance arithmetic method overwrites this object's
 * fields and then returns a new Quaternion holding the same result. The static helpers copy their
 * first argument before calling the instance method, so their inputs stay unchanged. The rotation
 * helpers turn a vector into a pure quaternion, compute q * v * inverse(q) with those helpers, and
 * read the vector part back; another helper converts a quaternion into yaw, pitch and roll angles.
 */
package com.braneto.android.renderer;

public class Quaternion {
    /**
     * No constructor or setter normalizes these values, so the quaternion is a unit rotation only
     * if the caller supplies one.
     */
    private float x, y, z, w;

    /**
     * Starts as the identity rotation (0, 0, 0, 1), the same value that setIdentity restores.
     */
    public Quaternion() {
        x = 0.0f;
        y = 0.0f;
        z = 0.0f;
        w = 1.0f;
    }
    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
    /**
     * Copies all four components, so later changes to either object do not affect the other.
     */
    public Quaternion(Quaternion qt){
        this.x = qt.x;
        this.y = qt.y;
        this.z = qt.z;
        this.w = qt.w;

    }
    /**
     * A null array throws NullPointerException at the length check; any length other than 3 throws
     * IllegalArgumentException.
     */
    public Quaternion(float vector[], float scalar) {
        if (vector.length != 3)
            throw new IllegalArgumentException("Quaternion Constructor - Vector must be a 3 element array");
        this.x = vector[0];
        this.y = vector[1];
        this.z = vector[2];
        this.w = scalar;
    }
    public Quaternion(float values[]) {
        if (values.length != 4)
            throw new IllegalArgumentException("Quaternion Constructor - Values must be a 4 element array");
        this.x = values[0];
        this.y = values[1];
        this.z = values[2];
        this.w = values[3];
    }
    /**
     * The angle is in radians, because it goes straight to Math.sin and Math.cos. The half angle
     * is used because a rotation applies the quaternion on both sides of the vector. The axis is
     * not normalized, so the result has unit length only for a unit axis. Example: an angle of pi
     * about (0, 0, 1) gives half angle pi/2, so the result is (0, 0, 1, ~0).
     */
    public static Quaternion QuaternionMakeWithAngleAndAxis(float angle, float x, float y, float z) {
        float sinA, cosA;
        sinA = (float) Math.sin(angle * 0.5f);
        cosA = (float) Math.cos(angle * 0.5f);
        return new Quaternion(x * sinA, y * sinA, z * sinA, cosA);
    }
    public static Quaternion QuaternionMakeWithAngleAndVector3Axis(float angle, float axisVector[]) {
        if (axisVector.length != 3)
            throw new IllegalArgumentException(
                    "QuaternionMakeWithAngleAndVector3Axis - axisVector should be a 3 element array");
        return QuaternionMakeWithAngleAndAxis(angle, axisVector[0], axisVector[1], axisVector[2]);
    }
    public void setIdentity() {
        x = 0.0f;
        y = 0.0f;
        z = 0.0f;
        w = 1.0f;
    }
    /**
     * Uses exact float equality, so a value that is the identity only up to rounding returns
     * false.
     */
    public boolean isIdentity() {
        if (x != 0.0f || y != 0.0f || z != 0.0f || w != 1.0f) {
            return false;
        } else {
            return true;
        }
    }
    public float getX() {
        return x;
    }
    public float getY() {
        return y;
    }
    public float getZ() {
        return z;
    }
    public float getW() {
        return w;
    }
    /**
     * Builds a new array on each call, in x, y, z, w order, so writing to it does not change this
     * quaternion.
     */
    public float[] getQuaternionRaw() {
        float rt[] = { x, y, z, w };
        return rt;
    }
    public Quaternion getQuaternion() {
        return new Quaternion(x, y, z, w);
    }
    public void setQuaternion(float vector[], float scalar) {
        if (vector.length != 3)
            throw new IllegalArgumentException("setQuaternion - vector must be a 3 element array");
        this.x = vector[0];
        this.y = vector[1];
        this.z = vector[2];
        this.w = scalar;
    }
    public void setQuaternion(float qt[]) {
        if (qt.length != 4)
            throw new IllegalArgumentException("setQuaternion - values must be a 4 element array");
        x = qt[0];
        y = qt[1];
        z = qt[2];
        w = qt[3];
    }
    /**
     * Rejects null with IllegalArgumentException, whereas the array overloads fail with
     * NullPointerException.
     */
    public void setQuaternion(Quaternion quaternion) {
        if (quaternion == null)
            throw new IllegalArgumentException("setQuaternion - quaternion instance must not be null");
        this.x = quaternion.getX();
        this.y = quaternion.getY();
        this.z = quaternion.getZ();
        this.w = quaternion.getW();
    }
    public void setX(float aX) {
        x = aX;
    }
    public void setY(float aY) {
        y = aY;
    }
    public void setZ(float aZ) {
        z = aZ;
    }
    public void setW(float aW) {
        w = aW;
    }
    /**
     * Adds component-wise into this object and returns a separate copy of the sum; right is only
     * read.
     */
    public Quaternion add(Quaternion right) {
        this.x = this.x + right.x;
        this.y = this.y + right.y;
        this.z = this.z + right.z;
        this.w = this.w + right.w;
        return new Quaternion(this.x, this.y, this.z, this.w);
    }
    public Quaternion subtract(Quaternion right) {
        this.x = this.x - right.x;
        this.y = this.y - right.y;
        this.z = this.z - right.z;
        this.w = this.w - right.w;
        return new Quaternion(this.x, this.y, this.z, this.w);
    }
    /**
     * Computes the Hamilton product this * right, so the order of operands matters. The whole
     * result is built before setQuaternion overwrites this, which keeps the formula reading the
     * old components even when right is this same object. Example: (1,0,0,0) * (0,1,0,0) gives
     * (0,0,1,0), and the reverse order gives (0,0,-1,0).
     */
    public Quaternion multiply(Quaternion right) {
        Quaternion rt = new Quaternion(this.w * right.x + this.x * right.w + this.y * right.z - this.z * right.y, this.w
                * right.y + this.y * right.w + this.z * right.x - this.x * right.z, this.w * right.z + this.z * right.w
                + this.x * right.y - this.y * right.x, this.w * right.w - this.x * right.x - this.y * right.y - this.z
                * right.z);
        setQuaternion(rt);
        return rt;
    }
    public float length() {
        return (float) Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z + this.w * this.w);
    }
    /**
     * Negates the vector part in place. For a unit quaternion this equals the inverse; invert also
     * divides by the squared length.
     */
    public Quaternion conjugate() {
        this.x = -this.x;
        this.y = -this.y;
        this.z = -this.z;
        return new Quaternion(this.x, this.y, this.z, this.w);
    }
    /**
     * Divides the conjugate by the squared length, so q * inverse(q) is the identity even when q
     * is not a unit quaternion. Example: (0, 0, 0, 2) gives norm 1/4 and becomes (0, 0, 0, 0.5). A
     * zero quaternion makes norm infinite and every component NaN, and no exception is thrown.
     */
    public Quaternion invert() {
        float norm = 1.0f / (this.x * this.x + this.y * this.y + this.z * this.z + this.w * this.w);
        this.x *= -norm;
        this.y *= -norm;
        this.z *= -norm;
        this.w *= norm;
        return new Quaternion(this.x, this.y, this.z, this.w);
    }
    /**
     * Scales to unit length in place. A zero quaternion gives an infinite factor and NaN
     * components rather than an exception.
     */
    public Quaternion normalize() {
        float norm = 1.0f / length();
        this.x *= norm;
        this.y *= norm;
        this.z *= norm;
        this.w *= norm;
        return new Quaternion(this.x, this.y, this.z, this.w);
    }
    /**
     * Multiplies a copy of q1, so neither argument is modified; the product is q1 * q2 in that
     * order.
     */
    public static Quaternion QuaternionMultiply(Quaternion q1, Quaternion q2) {
        Quaternion quaternion = new Quaternion(q1);
        quaternion.multiply(q2);
        return quaternion;
    }
    public static Quaternion QuaternionInvert(Quaternion q1) {
        Quaternion quaternion = new Quaternion(q1);
        quaternion.invert();
        return quaternion;
    }    /* Rotating Vectors with Quaternions

     In order to rotate a vector you must convert the vector to a quaternion. The following methods create and rotate a
     quaternion made from a vector 3 element array and a vector 4 element array. To rotate the quaternion you use the
     resulting quaternion in a vector equation. The result is a quaternion that can be converted back to a vector3 or
     vector4 element array.*/
    public static float[] QuaternionRotateVector3(Quaternion quaternion, float vector[]) {
        if (vector.length != 3)
            throw new IllegalArgumentException("QuaternionRotateVector3 - vector must be a 3 element array");
        // The vector becomes a pure quaternion with w = 0. The caller's quaternion is not changed,
        // because the helpers work on copies and only the local parameter is reassigned. Example:
        // the rotation of pi/2 about z, (0, 0, 0.7071, 0.7071), takes (1, 0, 0) through (0.7071,
        // 0.7071, 0, 0) to about (0, 1, 0).
        Quaternion rotatedQuaternion = new Quaternion(vector, 0);
        rotatedQuaternion = QuaternionMultiply(quaternion, rotatedQuaternion);
        quaternion = QuaternionInvert(quaternion);
        rotatedQuaternion = QuaternionMultiply(rotatedQuaternion, quaternion);
        float result[] = { rotatedQuaternion.getX(), rotatedQuaternion.getY(), rotatedQuaternion.getZ() };
        return result;
    }
    public static float[] QuaternionRotateVector4(Quaternion quaternion, float vector[]) {
        if (vector.length != 4)
            throw new IllegalArgumentException("QuaternionRotateVector3 - vector must be a 4 element array");
        // Only the first three components are rotated. The fourth is copied into the result
        // unchanged, so points and directions keep their homogeneous coordinate.
        Quaternion rotatedQuaternion = new Quaternion(vector[0], vector[1], vector[2], 0);
        rotatedQuaternion = QuaternionMultiply(quaternion, rotatedQuaternion);
        quaternion = QuaternionInvert(quaternion);
        rotatedQuaternion = QuaternionMultiply(rotatedQuaternion, quaternion);
        float result[] = { rotatedQuaternion.getX(), rotatedQuaternion.getY(), rotatedQuaternion.getZ(), vector[3] };
        return result;
    }    /* Quaternion to Euler Angle Conversion

     Quaternions can be converted to Euler angles. This is done using the X, Y, Z and W values of a quaternion
     instance. Once the Euler angles (Yaw, Pitch and Roll) are calculated they can be used to rotate a model view matrix.*/
    public static float[] EulerAnglesForQuaternion(Quaternion quaternion) {
        final float x = quaternion.getX();
        final float y = quaternion.getY();
        final float z = quaternion.getZ();
        final float w = quaternion.getW();
        final float x2 = x * x;
        final float y2 = y * y;
        final float z2 = z * z;
        // All angles are in radians. The identity quaternion gives atan2(0, 1) = 0 for yaw and
        // pitch, and asin(0) = 0 for roll.
        final float m11 = (float) 2.0 * y * w - (float) 2.0 * x * z;
        final float m12 = (float) 1.0 - (float) 2.0 * y2 - (float) 2.0 * x2;
        final float yaw = (float) Math.atan2(m11, m12);
        final float sinP = (float) 2.0 * x * w - (float) 2.0 * y * z;
        final float pitch = (float) Math.atan2(sinP, (1.0 - (2.0 * x2) - (2.0 * z2)));
        final double sinR = 2.0 * x * y + 2.0 * z * w;
        // Roll comes from asin, so it lies in -pi/2 to pi/2. For a non-unit quaternion, sinR can
        // fall outside [-1, 1], and then Math.asin returns NaN.
        final float roll = (float) Math.asin(sinR);
        // The result order is yaw, pitch, roll.
        float rt[] = { yaw, pitch, roll };
        return rt;
    }
}
