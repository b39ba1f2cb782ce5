package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import app.util.StringUtils;

import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Rectangle;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

/**
 * \brief ジオメトリの基底クラス。<br>
 * <br>
 * 投影系とBoundsを保持する。<br>
 * 多くのメソッドは下位クラスでオーバーライドして利用する。<br>
 * 線分同士の交差判定や、点と線分の距離計算などの共通処理を持つ。<br>
 */
public class Geometry {

	public enum GeometrySegmentStyle {
		BEGIN,
		END,
		BEGIN_END_ONLY,
		NONE,
		ALL,
		JOINTS_ONLY
	}
	
	/** GeometryのID */
	public Integer _id = null;
	/** 親Collection */
	public Collection _parent = null;
	/** 投影系 */
	public String _projection = "EPSG:4326";
	/** Bounds */
	public Extent _bounds = null;
	/** 可変長か */
	public boolean resizable = false;
	/** セグメントの表示 */
	public boolean _drawSegments = true;
	/** 処理中のフラグ */
	public boolean _computing = false;
	/** セグメントの表示方法 */
	public GeometrySegmentStyle _drawSegmentStyle = GeometrySegmentStyle.NONE;
	/** 最大径間点 */
	public int[] _maxDiagonal = null;
	/** 最小径間点 */
	public int[] _minDiagonal = null;
	/** 線分タイプのフラグ */
	public boolean _lineType = false;
	
	/**
	 * \brief コンストラクタ 
	 * 
	 * <br>
	 * 引数なしコンストラクタ。<br>
	 * <br>
	 * @param なし
	 * @return 新しきGeometry
	 */
	public Geometry() {
		// The id is random in [0, 9999999]. Nothing here stops two geometries from getting the
		// same id.
		_id = Integer.valueOf((int) (Math.random() * 10000000));
		this.init();
	}
	
	/**
	 * \brief コンストラクタ
	 * 
	 * <br>
	 * 投影系を引数にとるコンストラクタ。<br>
	 * <br>
	 * @param projection 変更希望の投影系
	 * @return 新しきGeometry
	 */
	public Geometry(String projection) {
		_id = Integer.valueOf((int) (Math.random() * 10000000));
		_projection = projection;
		this.init();
	}
	
	/**
	 * \brief コンストラクタが呼ばれた際に呼び出されるメソッド。<br>
	 * 
	 * <br>
	 * コンストラクタが呼ばれた際に呼び出される。<br>
	 * 下位クラスでオーバーライドして利用する。<br>
	 * <br>
	 * @return なし
	 */
	public void init() {
		
	}
	
	/**
	 * \brief 引数の{@link Extent}をBoundsの拡張要因とする。
	 *  
	 * <br>
	 * 引数のExtentをBoundsに対して拡張しつつ、BoundsがNullであれば引数のExtentをBoundsにセットする。<br>
	 * <br>
	 * @param extent 対象のExtent
	 * @return なし
	 */
	public void _extendBounds(Extent extent) {
		
		// Bounds が無い場合、設定
		if(_bounds == null) {
			// setBounds stores a clone, so later extensions do not change the caller's Extent.
			this.setBounds(extent);
		}
		
		// Bounds が存在する場合
		else {
			// extendedBounds refers to the same object as the argument, so a projection change
			// converts the caller's Extent in place.
			Extent extendedBounds = extent;
			
			// 投影系が違う場合、Bounds の投影系に変換
			if(extent.getProjection().compareTo(_bounds.getProjection()) != 0) {
				extendedBounds.changeProjection(_bounds.getProjection());
			}
			
			// XY共に各パラメータを比較し、より小さい(大きい)場合は変更する
			if(extendedBounds.getMinX() < this._bounds.getMinX()) {
				this._bounds.setMinX(extendedBounds.getMinX());
			}
			if(extendedBounds.getMinY() < this._bounds.getMinY()) {
				this._bounds.setMinY(extendedBounds.getMinY());
			}
			if(extendedBounds.getMaxX() > this._bounds.getMaxX()) {
				this._bounds.setMaxX(extendedBounds.getMaxX());
			}
			if(extendedBounds.getMaxY() > this._bounds.getMaxY()) {
				this._bounds.setMaxY(extendedBounds.getMaxY());
			}
		}	
	}

	/**
	 * \brief 指定座標がBounds内にあるかを判定
	 *  
	 * <br>
	 * 許容値だけ広げたBoundsに指定座標が含まれる場合trueを返す。<br>
	 * BoundsがNull、または座標がNullの場合は、falseを返す。<br>
	 * <br>
	 * @param point 判定したい座標値
	 * @param toleranceLon X方向の許容値（Nullの場合0）
	 * @param toleranceLat Y方向の許容値（Nullの場合0）
	 * @return Bounds内にあるとき：{@code true}, ないとき：{@code false}
	 */
	public boolean atPoint(Coordinates point, Double toleranceLon, Double toleranceLat) {
		// getBounds may call calculateBounds first, so a subclass can supply lazily computed
		// bounds here.
		if(this.getBounds() == null || point == null) {
			return false;
		}
		// A null tolerance is treated as 0. Positive values widen the bounds on both sides of each
		// axis.
		toleranceLon = toleranceLon != null ? toleranceLon.doubleValue() : 0D;
		toleranceLat = toleranceLat != null ? toleranceLat.doubleValue() : 0D;
		return Extent.contains(_bounds.getMinX() - toleranceLon.doubleValue(), 
				_bounds.getMinY() - toleranceLat.doubleValue(), 
				_bounds.getMaxX() + toleranceLon.doubleValue(), 
				_bounds.getMaxY() + toleranceLat.doubleValue(),
				null, 
				point.getX(), 
				point.getY(), 
				null);
	}
	
	/**
	 * \brief bounds属性を計算する。
	 *  
	 * <br>
	 * 下位クラスでオーバーライドして利用すべきメソッド。<br>
	 * bounds属性を計算する。<br>
	 * <br>
	 * @param なし
	 * @return なし
	 */
	public void calculateBounds() {
		
	}
	
	/**
	 * \brief 投影系を変更する
	 * 
	 * <br>
	 * 投影系を書き換え、保持するBoundsを破棄する。<br>
	 * <br>
	 * @param proj 変更後の投影系
	 * @return なし
	 */
	public void changeProjection(String proj) {
		_projection = proj;
		// Bounds are dropped rather than converted. The next getBounds call recalculates them in
		// the new projection through calculateBounds.
		if(_bounds != null) {
			_bounds = null;
		}
	}
	
	/**
	 * \brief {@link Geometry}の{@link com.android.gsl_map_lib.Extent Extent}を破棄する。
	 * <br>
	 * <br>
	 * @param なし
	 * @return なし
	 */
	public void clearBounds() {
		_bounds = null;
	}
	
	/**
	 * \brief 保持するGeometryのクローンを生成、新しいオブジェクトとして返す。
	 * <br>
	 * <br>
	 * @param なし
	 * @return 新しきGeometry
	 */
	@Override
	public Geometry clone()  {
		// The base clone copies only the projection. It gets a new random id and does not copy
		// bounds, parent or flags.
		return new Geometry(new String(_projection));
	}
	
	/**
	 * \brief 保持するGeometryが他の条件（X,Y）を内包するか判定
	 * 
	 * <br>
	 * 自身の投影系で{@link #contains(double, double, String)}を実行。<br>
	 * <br>
	 * @param x 判定したい座標値x
	 * @param y 判定したい座標値y
	 * @return 内包関係にあるとき：{@code true}, 内包関係にないとき：{@code false}
	 */
	public boolean contains(double x, double y) {
		return this.contains(x, y, this.getProjection());
	}
	
	/**
	 * \brief 保持するGeometryが他の条件（X,Y）を内包するか判定
	 * 
	 * <br>
	 * 許容値0で{@link #contains(double, double, String, double)}を実行。<br>
	 * <br>
	 * @param x 判定したい座標値x
	 * @param y 判定したい座標値y
	 * @param projection 判定したい座標値の投影系
	 * @return 内包関係にあるとき：{@code true}, 内包関係にないとき：{@code false}
	 */
	public boolean contains(double x, double y, String projection) {
		return this.contains(x, y, projection, 0);
	}
	
	/**
	 * \brief 保持するGeometryが他の条件（X,Y）を内包するか判定
	 * 
	 * <br>
	 * false固定。下位クラスで実装される。<br>
	 * <br>
	 * @param x 判定したい座標値x
	 * @param y 判定したい座標値y
	 * @param projection 判定したい座標値の投影系
	 * @param tolerance 判定対象の座標値の許容値（誤差）
	 * @return 内包関係にあるとき：{@code true}, 内包関係にないとき：{@code false}
	 */
	public boolean contains(double x, double y, String projection, double tolerance) {
		return false;
	}
	
	/**
	 * \brief 保持するGeometryが他のExtentを内包するか判定
	 * 
	 * 
	 * <br>
	 * 新しきRectangleを生成（引数のExtentの各値を持つ）し、{@link #contains(Geometry)}を実行。<br>
	 * <br>
	 * @param bounds 判定したい他のExtent
	 * @return 内包関係にあるとき：{@code true}, 内包関係にないとき：{@code false}
	 */
	public boolean contains(Extent bounds) {
		// The Extent is turned into a Rectangle of width and height max-min, so subclasses handle
		// it through contains(Geometry).
		return this.contains(new Rectangle(bounds.getMinX(), 
				bounds.getMinY(), 
				bounds.getMaxX() - bounds.getMinX(), 
				bounds.getMaxY() - bounds.getMinY(), 
				bounds.getProjection()));
	}
	
	/**
	 * \brief 保持するGeometryが他の{@link Geometry}を内包するか判定
	 * 
	 * 
	 * <br>
	 * falseに固定。<br>
	 * <br>
	 * @param geometry 対象のGeometry
	 * @return 内包関係にあるとき：{@code true}, 内包関係にないとき：{@code false}
	 */
	public boolean contains(Geometry geometry) {
		return false;
	}

	/**
	 * \brief 保持するGeometryが他の{@link Geometry}を内包するか判定
	 * 
	 * 
	 * <br>
	 * falseに固定。<br>
	 * <br>
	 * @param geometry 対象のGeometry
	 * @param tolerance 許容値（誤差）
	 * @return 内包関係にあるとき：{@code true}, 内包関係にないとき：{@code false}
	 */
	public boolean contains(Geometry geometry, double tolerance) {
		return false;
	}
	
	/**
	 * \brief 保持するGeometryの各パラメータを破棄
	 * 
	 * 
	 * @param なし
	 * @return なし
	 */
	public void destroy() {
		_id = null;
		_bounds = null;
	}
	
	public Double distanceTo(double x, double y, String projection) {
		return null;
	}
	
	public Double distanceTo(Geometry geometry) {
		return null;
	}
	
	/**
	 * \brief 指定線分に対する直交距離を取得
	 * <br>
	 * <br>
	 * @param x 対象とするx座標値
	 * @param y 対象とするy座標値
	 * @param projection 対象とする座標値の投影系
	 * @param x1 線分a点のx座標値
	 * @param y1 線分a点のy座標値
	 * @param proj1 線分a点の座標値の投影系
	 * @param x2 線分b点のx座標値
	 * @param y2 線分b点のy座標値
	 * @param proj2 線分b点の座標値の投影系
	 * @return x,y と 線分の距離
	 */
	public double distanceToSegment(
			double x, 
			double y, 
			String projection,
			double x1, 
			double y1, 
			String proj1, 
			double x2, 
			double y2, 
			String proj2) {
		
		double dx;
		double dy;
		double u; 
		double xp;
		double yp;

		// 投影系が違う場合、対象座標の投影系に変換
		if(projection.compareTo(proj1) != 0) {
			double[] converted = Coordinates.changeProjection(x1, y1, proj1, projection);
			x1 = converted[0];
			y1 = converted[1];
		}
		if(projection.compareTo(proj2) != 0) {
			double[] converted = Coordinates.changeProjection(x2, y2, proj2, projection);
			x2 = converted[0];
			y2 = converted[1];
		}
		
		dx = x2 - x1;
		dy = y2 - y1;
		
		// x1,y1 と x2,y2 の座標値同士が等しい場合
		if((dx == 0) && (dy == 0)) {
			// For a zero-length segment, u is set to 0 to avoid dividing by zero, and the distance
			// becomes the distance to x1,y1.
			u = 0;
		}
		else {
			// 線分上への射影位置を表す媒介変数を求める
			u = ((x - x1) * dx + (y - y1) * dy) / (Math.pow(dx, 2) + Math.pow(dy, 2));
		}
		
		// u is clamped to [0,1], so the nearest point is kept on the segment rather than on its
		// infinite line. A point beyond an end measures its distance to that endpoint.
		if(u <= 0) {
			xp = x1;
			yp = y1;
		}
		else if(u >= 1) {
			xp = x2;
			yp = y2;
		}
		else {	
			xp = x1 + u * dx;
			yp = y1 + u * dy;
		}

		return Math.sqrt(Math.pow(xp - x, 2) + Math.pow(yp - y, 2));
	}
	
	/**
	 * \brief 指定線分に対する直交距離を取得
	 * <br>
	 * <br>
	 * @param x 対象とするx座標値
	 * @param y 対象とするy座標値
	 * @param projection 対象とする座標値の投影系
	 * @param segment 線分を構成する２点
	 * @return x,y と 線分の距離
	 */
	public double distanceToSegment(
			double x, 
			double y, 
			String projection, 
			ArrayList<Point> segment) {
		
		// Only the first two points of segment are used, and the list must hold at least two.
		Point p1 = segment.get(0);
		Point p2 = segment.get(1);
		return distanceToSegment(x, y, projection, 
				p1.getX(), p1.getY(), p1.getProjection(), 
				p2.getX(), p2.getY(), p2.getProjection());
	}
	
	/**
	 * \brief 指定線分に対する直交距離を取得
	 * <br>
	 * <br>
	 * @param point x, y, proj を持つ頂点
	 * @param segment 線分を構成する２点
	 * @return point と 線分の距離
	 */
	public double distanceToSegment(
			Point point,
			ArrayList<Point> segment) {
		
		double dx;
		double dy;
		double u; 
		double xp;
		double yp;
		double x = point.getX();
		double y = point.getY();
		String projection = point.getProjection();

		String proj1 = segment.get(0).getProjection();
		String proj2 = segment.get(1).getProjection();
		double x1 = segment.get(0).getX();
		double y1 = segment.get(0).getY();
		// Endpoints are cloned before conversion so that the Points inside the caller's segment
		// keep their own projection.
		if(projection.compareTo(proj1) != 0) {
			Point converted = segment.get(0).clone();
			converted.changeProjection(projection);
			x1 = converted.getX();
			y1 = converted.getY();
		}
		double x2 = segment.get(1).getX();
		double y2 = segment.get(1).getY();
		if(projection.compareTo(proj2) != 0) {
			Point converted = segment.get(1).clone();
			converted.changeProjection(projection);
			x2 = converted.getX();
			y2 = converted.getY();
		}
		
		dx = x2 - x1;
		dy = y2 - y1;
		
		// x1,y1 と x2,y2 の座標値同士が等しい場合
		if((dx == 0) && (dy == 0)) {
			u = 0;
		}
		else {
			// 線分上への射影位置を表す媒介変数を求める
			u = ((x - x1) * dx + (y - y1) * dy) / (Math.pow(dx, 2) + Math.pow(dy, 2));
		}
		
		if(u <= 0) {
			xp = x1;
			yp = y1;
		}
		else if(u >= 1) {
			xp = x2;
			yp = y2;
		}
		else {	
			xp = x1 + u * dx;
			yp = y1 + u * dy;
		}

		return Math.sqrt(Math.pow(xp - x, 2) + Math.pow(yp - y, 2));
	}

	public void draw(Canvas canvas, Map map, Paint paint) {
		// Each overload without an Extent draws against the map's current extent.
		this.draw(canvas, map, map.getExtent(), paint);
	}

	public void draw(Canvas canvas, Map map, Paint paint, int diffX, int diffY) {
		this.draw(canvas, map, map.getExtent(), paint, diffX, diffY);
	}

	public void draw(Canvas canvas, Map map, Paint paint, Matrix diffMatrix) {
		this.draw(canvas, map, map.getExtent(), paint, diffMatrix);
	}

	public void draw(Canvas canvas, Map map, Paint paint, Marker marker) {
		this.draw(canvas, map, map.getExtent(), paint, marker);
	}

	public void draw(Canvas canvas, Map map, Paint paint,  Marker marker, int diffX, int diffY) {
		this.draw(canvas, map, map.getExtent(), paint, marker, diffX, diffY);
	}

	public void draw(Canvas canvas, Map map, Paint paint, Marker marker, Matrix diffMatrix) {
		this.draw(canvas, map, map.getExtent(), paint, marker, diffMatrix);
	}

	public void draw(Canvas canvas, Map map, Extent extent, Paint paint) {
		
	}

    public void draw(Canvas canvas, Map map, Extent extent, Paint paint, int diffX, int diffY) {
    	// isUpdatingPath defaults to false for callers that do not pass it.
    	this.draw(canvas, map, extent, paint, diffX, diffY, false);
    }

	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, int diffX, int diffY, boolean isUpdatingPath) {

    }

    public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Matrix diffMatrix) {
    	this.draw(canvas, map, extent, paint, diffMatrix, false);
    }

	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Matrix diffMatrix, boolean isUpdatingPath) {

    }

	public void draw(Canvas canvas, Map map, Extent extent, Paint paint,  Marker marker) {

    }

    public void draw(Canvas canvas, Map map, Extent extent, Paint paint,  Marker marker, int diffX, int diffY) {
    	this.draw(canvas, map, extent, paint, marker, diffX, diffY, false);
    }

	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, int diffX, int diffY, boolean isUpdatingPath) {

    }

    public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, Matrix diffMatrix) {
    	this.draw(canvas, map, extent, paint, marker, diffMatrix, false);
    }

    public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, Matrix diffMatrix, boolean isUpdatingPath) {
    	
    }

	public double getArea() {
		return 0;
	}
	
	public Extent getBounds() {
		// Bounds are computed lazily and cached. Anything that changes the geometry should clear
		// them so that they are recalculated.
		if(_bounds == null) {
			this.calculateBounds();
		}
		return _bounds;
	}
	
	public Point getCentroid() {
		if(this.getBounds() != null) {
			Coordinates c = this.getBounds().getCenter();
			return new Point(c.getX(), c.getY(), c.getProjection());
		}
		return null;
	}
	
	public double[] getCentroidArray() {
		if(this.getBounds() != null) {
			return this.getBounds().getCenterArray();
		}
		return null;
	}

	public boolean getDrawSegments() {
		return _drawSegments;
	}
	
	public GeometrySegmentStyle getDrawSegmentsStyle() {
		return _drawSegmentStyle;
	}

	/**
	 * _id is unboxed here, so this must not be called after destroy has set it to null.
	 */
	public int getId() {
		return _id;
	}
	
	public double getLength() {
		return 0;
	}
	
	public void calculateMaxDiagonal() {
		
	}
	
	public ArrayList<Point> getMaxDiagonal() {
		return null;
	}
	
	public void calculateMinDiagonal() {
		
	}
	
	public ArrayList<Point> getMinDiagonal() {
		return null;
	}
	
	public Point getMiddlePoint() {
		return null;
	}
	
	public double[] getMiddlePointArray() {
		return null;
	}
	
	public Geometry getParent() {
		return _parent;
	}
	
	public String getProjection() {
		return _projection;
	}

	public String getType() {
		// The type name is the runtime simple class name, so subclasses report their own names.
		return this.getClass().getSimpleName();
	}
	
	/**
	 * \brief 保持するGeometryの各頂点とその順序を返す
	 * 
	 * <br>
	 * Geometryは頂点を持たないため、空のArrayを返す。<br>
	 * <br>
	 * @param asVertices 下位クラスで利用するフラグ
	 * @return 保持する各頂点を格納したArray
	 */
	public ArrayList<Point> getVertices(Boolean asVertices) {
		return new ArrayList<Point>();
	}

	public boolean intersects(double x, double y, String proj) {
		return this.intersects(x, y, proj, 0);
	}
	
	public boolean intersects(double x, double y, String proj, double ts) {
		return false;
	}
	
	/**
	 * \brief 別のExtentと「両者が交差」するかを判定する。
	 * 
	 * <br>
	 * 離隔距離0で{@link #intersects(Extent, double)}を実行。<br>
	 * <br>
	 * 
	 * @param extent 判定対象
	 * @return 交差するとき true, 交差しないなら false
	 */
	public boolean intersects(Extent extent) {
		return this.intersects(extent, 0);
	}
	
	/**
	 * \brief 別のExtentと離隔距離を加味して、「両者が交差」<br>
	 * するかを判定する。<br>
	 * 
	 * <br>
	 * Extentの各値を持つRectangleを生成し、処理を委ねる。<br>
	 * <br>
	 * @param extent 判定対象
	 * @param tolerance Extent同士の離隔距離 
	 * @return 交差or離隔のとき true, 交差しないなら false
	 */
	public boolean intersects(Extent extent, double tolerance) {
		// The Extent becomes a Rectangle in its own projection, so any projection handling falls
		// to the subclass's intersects(Geometry, double).
		return this.intersects(new Rectangle(extent.getMinX(), 
				extent.getMinY(), 
				extent.getMaxX() - extent.getMinX(), 
				extent.getMaxY() - extent.getMinY(), 
				extent.getProjection()), tolerance);
	}
	
	/**
	 * \brief 別のGeometryとの「両者が交差」するかを判定する。<br>
	 * 
	 * 
	 * <br>
	 * 離隔距離0で{@link #intersects(Geometry, double)}を実行。<br>
	 * <br>
	 * @param geometry 判定対象
	 * @return 交差するとき true, 交差しないなら false
	 */
	public boolean intersects(Geometry geometry) {
		return this.intersects(geometry, 0);
	}
	
	/**
	 * \brief 別のGeometryと離隔距離を加味して、「両者が交差」するかを判定する。<br>
	 * 
	 * 
	 * <br>
	 * falseに固定。<br>
	 * <br>
	 * @param geometry 判定対象
	 * @param tolerance Geometry同士の離隔距離 
	 * @return 交差or離隔のとき true, 交差しないなら false
	 */
	public boolean intersects(Geometry geometry, double tolerance) {
		return false;
	}

	public boolean isLineType() {
		return _lineType;
	}
	
	public boolean isResizable() {
		return resizable;
	}
	
	/**
	 * \brief 保持しているGeometryを指定ベクトルに移動させる。<br>
	 * 
	 * <br>
	 * 具体的な処理は下位クラスで実装される。<br>
	 * <br>
	 * @param dx X方向の移動量
	 * @param dy Y方向の移動量
	 * @return なし
	 */
	public void move(double dx, double dy) {

	}
	
	/**
	 * \brief 対象Geometry(this)に対して最も近接する点{@link Point}を算出する。
	 * 
	 * <br>
	 * 具体的な処理は下位クラスで実装される。<br>
	 * 現時点では、null固定。<br>
	 * <br>
	 * @param point 最近接点を算出したい点・Point
	 * @return 対象に対する最近接点
	 */
	public Point pointGeometryProjection(Point point) {
		return null;
	}

	/**
	 * \brief 対象Geometry(this)に対して最も近接する座標値の配列を算出する。
	 * 
	 * <br>
	 * 具体的な処理は下位クラスで実装される。<br>
	 * 現時点では、null固定。<br>
	 * <br>
	 * @param x 最近接点を算出したい点・Point のx
	 * @param y 最近接点を算出したい点・Point のy
	 * @param proj 最近接点を算出したい点・Point のproj
	 * @return 対象に対する最近接点
	 */
	public double[] pointGeometryProjectionArray(double x, double y, String proj) {
		return null;
	}
	
	public Point pointSegmentProjection(ArrayList<Point> segment, Point point) {
		if(segment == null || point == null) {
			return null;
		}
		// Unlike distanceToSegment, r is not clamped here. The result is the foot on the infinite
		// line through the first and last points, and it can lie outside the segment.
		double x1 = segment.get(0).getX();
		double y1 = segment.get(0).getY();
		double x2 = segment.get(segment.size() - 1).getX();
		double y2 = segment.get(segment.size() - 1).getY();
		double ax = x2 - x1;
		double ay = y2 - y1;
		double xx = point.getX();
		double yy = point.getY();
		Point p;
		double r;
		double denominator = ay * ay + ax * ax;
		double numerator = (xx - x1) * ax + (yy - y1) * ay;
		if(ax == 0 && ay == 0) {
			// A zero-length segment returns its start point without a projection argument, while
			// other results carry point's projection.
			p = new Point(x1, y1);  // 長さ0の線分
		}
		else {
			r = numerator / denominator;
			double px = x1 + r * ax;
			double py = y1 + r * ay;
			p = new Point(px, py, point.getProjection());
		}
		return p;
	}
	
	/**
	 * \brief 指定地点に対してセグメントから直交する点座標値を求める
	 * 
	 * <br>
	 * {@link #pointSegmentProjection(ArrayList, Point)}の処理をPoint抜きで実装。<br>
	 * <br>
	 * @param segment セグメントとなる2点を配列化したもの
	 * @param x 判定したい座標のx
	 * @param y 判定したい座標のy
	 * @param proj 判定したい座標が用いる投影系
	 * @return 直交する点の座標値 {x, y}。segmentがnullの場合はnull
	 */
	public double[] pointSegmentProjectionArray(ArrayList<Point> segment, double x, double y, String proj) {
		// Here the input point is converted into the segment's projection, which is the reverse of
		// distanceToSegment. The returned x,y are in the segment's projection.
		if(segment != null) {
			
			// Segmentが構成された際の投影系
			String cmpProj = segment.get(0).getProjection();
			
			// 投影系が存在し、異なる場合
			if(proj != null && cmpProj != null) {
				if(!proj.equals(cmpProj)) {
					double[] converted = Coordinates.changeProjection(x, y, proj, cmpProj);
					x = converted[0];
					y = converted[1];
				}
			}
			
			double x1 = segment.get(0).getX();
			double y1 = segment.get(0).getY();
			double x2 = ((Point) StringUtils.getElement(segment, 1)).getX();
			double y2 = ((Point) StringUtils.getElement(segment, 1)).getY();
			double ax = x2 - x1;
			double ay = y2 - y1;
			double xx = x;
			double yy = y;
			double r;
			double denominator  = ay * ay + ax * ax;
			double numerator = (xx - x1) * ax + (yy - y1) * ay;
			if(ax == 0 && ay == 0) {
				return new double[] { x1, y1 };  // 長さ0の線分
			}
			else {
				r = numerator / denominator;
			}
			double px = x1 + r * ax;
			double py = y1 + r * ay;
			return new double[] { px, py };
		}
		return null;
	}
	
	/**
	 * \brief Geometryのサイズを変更する
	 * 
	 * <br>
	 * 具体的な処理は下位クラスで実装される。<br>
	 * <br>
	 * @param sizeFactor 拡縮の係数
	 * @param anchor 拡縮の基準とする位置
	 * @param newSize 新しいサイズ
	 * @return 自身
	 */
	public Geometry resize(double sizeFactor, Point anchor, Double newSize) {
		// 何もせず自身を返す
		return this;
	}
	
	public void rotate(double angle, Point origin) {
		
	}

	/**
	 * \brief 2個の線分が交差関係にあるかを判定する。
	 * 
	 * <br>
	 * 許容値が正の場合、線分の端点が相手の線分から許容値未満の距離にあれば交差とみなす。<br>
	 * <br>
	 * @param seg1 一本目の線分
	 * @param seg2 二本目の線分
	 * @param tolerance 許容する誤差
	 * @return 交差するとき true, 交差しないなら false
	 */
	public boolean segmentsIntersect(ArrayList<Point> seg1, ArrayList<Point> seg2, double tolerance) {
		// Both segments are read only at indices 0 and 1, so each list needs at least two points.
		// Coordinates are compared as given, with no projection conversion between the two
		// segments.
		boolean intersects = false;
		double x1 = seg1.get(0).getX();
		double y1 = seg1.get(0).getY();
		double x2 = seg1.get(1).getX();
		double y2 = seg1.get(1).getY();
		double x3 = seg2.get(0).getX();
		double y3 = seg2.get(0).getY();
		double x4 = seg2.get(1).getX();
		double y4 = seg2.get(1).getY();
		double x13 = x1 - x3;
		double y13 = y1 - y3;
		double x12 = x2 - x1;
		double y12 = y2 - y1;
		double y34 = y4 - y3;
		double x34 = x4 - x3;
		// This is the cross product of the two direction vectors. It is 0 exactly when the
		// segments are parallel or collinear, and then ua and ub cannot be divided by it.
		double denominator = (y34 * x12) - (x34 * y12);
		// ua and ub are the parameters along seg1 and seg2, still scaled by the denominator. For
		// example, seg1 (0,0)-(2,0) and seg2 (1,-1)-(1,1) give a denominator of 4, ua 2 and ub 4,
		// so after division ua = 0.5 and ub = 0.5.
		double ua = (x34 * y13) - (y34 * x13);
		double ub = (x12 * y13) - (y12 * x13);
		
		// denominator が0 の場合、平行、共線
		if(denominator == 0) {
			
			// 共線のとき
			if(ua == 0 && ub == 0) {
				intersects = true;
			}
		}
		else {
			ua /= denominator;
			ub /= denominator;
			// Both parameters must lie in [0,1] for the crossing to fall on both segments. The
			// bounds are inclusive, so touching at an endpoint counts as a crossing.
			if((ua >= 0) && (ua <= 1.0) && (ub >= 0) && (ub <= 1.0)) {
				intersects = true;  // 交差
			}
		}
		// The tolerance test runs only when no exact crossing was found. It checks each of the
		// four endpoints against the other segment and stops at the first one closer than
		// tolerance.
		if(tolerance > 0 && !intersects) {
			ArrayList<ArrayList<Point>> segments = new ArrayList<ArrayList<Point>>();
			segments.add(seg1);
			segments.add(seg2);
			int numSegments = segments.size();
			for(int i = 0; i < numSegments; i++) {
				ArrayList<Point> segment1 = segments.get(i);
				// (i + 1) % 2 picks the other segment, so seg1's endpoints are tested against seg2
				// and then seg2's against seg1.
				ArrayList<Point> segment2 = segments.get((i + 1) % 2);
				for(int j = 0; j < 2; j++) {
					double distanceToSegment = distanceToSegment(
							segment1.get(j).getX(), 
							segment1.get(j).getY(), 
							segment1.get(j).getProjection(),
							segment2);
					if(distanceToSegment < tolerance) {
						intersects = true;
						break;
					}
				}
				if(intersects) {
					break;
				}
			}
			segments.clear();
		}
		return intersects;
	}
	
	/**
	 * \brief 2個の線分の交点を判定、存在する場合その交点座標値を返す
	 * 
	 * <br>
	 * {@link #segmentsIntersectPointArray(ArrayList, ArrayList, double)}の結果をPointにする。<br>
	 * <br>
	 * @param seg1 交差するかを判定するセグメント
	 * @param seg2 交差するかを判定するセグメント
	 * @param tolerance 許容する誤差
	 * @return 交点。交点が存在しない場合はnull
	 */
  public Point segmentsIntersectPoint(ArrayList<Point> seg1, ArrayList<Point> seg2, double tolerance)
  {
    double[] pt = segmentsIntersectPointArray(seg1, seg2, tolerance);
    // The returned Point takes the projection of seg1's first point. The coordinates themselves
    // are never converted.
    return pt != null ? new Point(pt[0], pt[1], seg1.get(0).getProjection()) : null;
  }
	
  /**
   * \brief 2個の線分の交点を判定、存在する場合その交点座標値を返す
   * 
   * <br>
   * 許容値が正の場合、交点の近くにある端点、または相手の線分の近くにある端点を交点とする。<br>
   * <br>
   * @param seg1 交差するかを判定するセグメント
   * @param seg2 交差するかを判定するセグメント
   * @param tolerance 許容する誤差
   * @return 交点座標値のx,y。交点が存在しない場合はnull
   */
  public double[] segmentsIntersectPointArray(ArrayList<Point> seg1, ArrayList<Point> seg2, double tolerance)
  {
	  // This repeats the parameter calculation from segmentsIntersect. A parallel or collinear
	  // pair never gets a crossing point here; only the tolerance branch below can still return
	  // one.
	  double x1 = seg1.get(0).getX();
	  double y1 = seg1.get(0).getY();
	  double x2 = seg1.get(1).getX();
	  double y2 = seg1.get(1).getY();
	  double x3 = seg2.get(0).getX();
	  double y3 = seg2.get(0).getY();
	  double x4 = seg2.get(1).getX();
	  double y4 = seg2.get(1).getY();
	  double x13 = x1 - x3;
	  double y13 = y1 - y3;
	  double x12 = x2 - x1;
	  double y12 = y2 - y1;
	  double y34 = y4 - y3;
	  double x34 = x4 - x3;
	  double denominator = y34 * x12 - x34 * y12;
	  double ua = x34 * y13 - y34 * x13;
	  double ub = x12 * y13 - y12 * x13;
	  Double x = null;
	  Double y = null;
	  if (denominator != 0.0D)
	  {
		  ua /= denominator;
		  ub /= denominator;
		  if ((ua >= 0.0D) && (ua <= 1.0D) && (ub >= 0.0D) && (ub <= 1.0D))
		  {
			  // The point is taken along seg1 using ua. With the example above, this gives (0 +
			  // 0.5*2, 0) = (1,0).
			  x = x1 + ua * x12;
			  y = y1 + ua * y12;
			  seg1.get(0).getProjection();
		  }
	  }
	  // With a positive tolerance, an exact crossing within tolerance of an endpoint is snapped to
	  // that endpoint. Without a crossing, the first endpoint lying within tolerance of the other
	  // segment is returned instead. Checks follow the order seg1[0], seg1[1], seg2[0], seg2[1].
	  if (tolerance > 0.0D) {
	      if (x != null)
	      {
	    	  ArrayList<ArrayList<Point>> segments = new ArrayList();
	    	  segments.add(seg1);
	    	  segments.add(seg2);
	    	  // 最初に見つかった端点で探索を終える
	    	  searchEndpoints:
	    	  for (int i = 0; i < 2; i++)
	    	  {
	    		  ArrayList<Point> segment1 = (ArrayList)segments.get(i);
	    		  for (int j = 0; j < 2; j++)
	    		  {
	    			  double x0 = segment1.get(j).getX();
	    			  double y0 = segment1.get(j).getY();
	    			  segment1.get(j).getProjection();
	    			  double distTo = Math.sqrt(Math.pow(x0 - x.doubleValue(), 2.0D) + Math.pow(y0 - y.doubleValue(), 2.0D));
	    			  if (distTo < tolerance)
	    			  {
	    				  x = Double.valueOf(x0);
	    				  y = Double.valueOf(y0);
	    				  break searchEndpoints;
	    			  }
	    		  }
	    	  }
	    	  segments.clear();
	      }
	      else
	      {
	        ArrayList<ArrayList<Point>> segments = new ArrayList();
	        segments.add(seg1);
	        segments.add(seg2);
	        int j = segments.size();
	        // 最初に見つかった端点で探索を終える
	        searchSegments:
	        for (int i = 0; i < j; i++)
	        {
	        	ArrayList<Point> segment1 = (ArrayList)segments.get(i);
	        	ArrayList<Point> segment2 = (ArrayList)segments.get((i + 1) % 2);
	        	for (int i1 = 0; i1 < 2; i1++) {
	        		double distTo = distanceToSegment(segment1.get(i1).getX(), segment1.get(i1).getY(), segment1.get(i1).getProjection(), segment2);
	        		if (distTo < tolerance)
	        		{
	        			x = Double.valueOf(segment1.get(i1).getX());
	        			y = Double.valueOf(segment1.get(i1).getY());
	        			break searchSegments;
	        		}
	        	}
	        }
	         segments.clear();
	      }
	  }
	  // The result is null only when neither the exact test nor the tolerance test produced a
	  // point.
	  return x != null ? new double[] { x.doubleValue(), y.doubleValue() } : null;
	}
  
	public void setBounds(Extent bounds) {
		// A null argument leaves the current bounds unchanged, so clearBounds is the only way to
		// reset them to null.
		if(bounds != null) {
			_bounds = bounds.clone();
		}
	}

	public void setDrawSegments(Boolean draw) {
		_drawSegments = draw;
	}
	
	public void setDrawSegmentsStyle(GeometrySegmentStyle style) {
		// Any value outside the listed styles, including null, is stored as NONE.
		_drawSegmentStyle = 
				(style == GeometrySegmentStyle.ALL || 
				style == GeometrySegmentStyle.NONE || 
				style == GeometrySegmentStyle.JOINTS_ONLY || 
				style == GeometrySegmentStyle.BEGIN_END_ONLY || 
				style == GeometrySegmentStyle.BEGIN || 
				style == GeometrySegmentStyle.END) ? 
						style : GeometrySegmentStyle.NONE;
	}

	public void setParent(Collection parent) {
		_parent = parent;
	}
	
	public void setResizable(boolean resizable) {
		this.resizable = resizable;
	}

	@Override
	public String toString() {
		// The output combines the id with the runtime class name, for example "42: Point".
		return _id + ": " + this.getClass().getSimpleName();
	}
};
